/*
 * Gives one connection a single entry point for reading and saving profile/permset security across
 * objects, setup entities, permissions, tabs and fields. The constructor builds one loader or
 * service for each area, all on the same connection. Fetch methods read access for a list of
 * prosets and save methods pass edited assignments back to the matching service. reset clears the
 * cached data so later fetches reload it.
 */
package com.raldefen.realfire.internal.compareprosets;

import com.raldefen.realfire.internal.compareprosets.fields.FieldPermissionRepository;
import com.raldefen.realfire.internal.compareprosets.fields.model.FieldPermission;
import com.raldefen.realfire.internal.compareprosets.fields.model.FieldSecurityInfo;
import com.raldefen.realfire.internal.compareprosets.objects.ObjectSecurityLoader;
import com.raldefen.realfire.internal.compareprosets.objects.model.ObjectPermission;
import com.raldefen.realfire.internal.compareprosets.objects.model.ObjectSecurityInfo;
import com.raldefen.realfire.internal.compareprosets.permissions.model.PermissionsAccessInfo;
import com.raldefen.realfire.internal.compareprosets.permissions.model.PermissionsAssignment;
import com.raldefen.realfire.internal.compareprosets.setupentity.SetupEntityStore;
import com.raldefen.realfire.internal.compareprosets.setupentity.model.SetupEntityAssignment;
import com.raldefen.realfire.internal.compareprosets.setupentity.model.SetupEntitySecurityInfo;
import com.raldefen.realfire.internal.compareprosets.tabs.TabAssignmentService;
import com.raldefen.realfire.internal.compareprosets.tabs.model.TabAssignment;
import com.raldefen.realfire.internal.compareprosets.tabs.model.TabSecurityInfo;
import com.raldefen.realfire.internal.connection.ConnectionMetadata;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;
import com.raldefen.realfire.internal.testdatagenerator.PermissionsSecurityService;
import com.raldefen.realfire.internal.usersmgmt.model.SetupEntity;
import com.raldefen.realfire.internal.usersmgmt.model.SetupEntityType;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class ProsetSecurityFacade  {
	private SalesforceConnection connection;
	private ConnectionMetadata metadataCache;
	private ObjectSecurityLoader objectSecurity;
	private SetupEntityStore setupEntitySecurity;
	private PermissionsSecurityService permissionsSecurity;
	private TabAssignmentService tabSecurity;
	private FieldPermissionRepository fieldSecurity;
	/**
	 * True once the connection's object list has been loaded for field checks; reset sets it back
	 * to false.
	 */
	private boolean fieldsReady = false;

	public ProsetSecurityFacade(SalesforceConnection connection) {
		this.connection = connection;
		// The metadata cache belongs to the connection, so reset clears it for every user of that
		// connection, not just this facade.
		this.metadataCache = connection.getConnectionMetadata();
		this.objectSecurity = new ObjectSecurityLoader(connection);
		this.setupEntitySecurity = new SetupEntityStore(connection);
		this.permissionsSecurity = new PermissionsSecurityService(connection);
		this.tabSecurity = new TabAssignmentService(connection);
		this.fieldSecurity = new FieldPermissionRepository(connection);
	}
	
	public ObjectSecurityInfo fetchObjectSecurity(List<Proset> profiles, List<SobjectSummary> objects, IProgressMonitor monitor) {
		
		ObjectSecurityInfo result = objectSecurity.buildSecurityInfo(profiles, objects, monitor);
		// The returned info is tagged with the prosets it was built for, in the caller's order.
		result.setProsets(profiles);
		return result;
	}


	public void saveObjectSecurity(List<ObjectPermission> assignments, IProgressMonitor monitor) {
		// The assignments and monitor are passed unchanged to the object loader's
		// loadSecurityInfo.
		objectSecurity.loadSecurityInfo(assignments, monitor);
	}
	
	public void reset() {
		metadataCache.clearCache();
		objectSecurity.clearCache();
		setupEntitySecurity.clearCache();
		permissionsSecurity.clearCache();
		tabSecurity.clearCache();
		// The flag is reset along with the caches, so the next fetchFieldSecurity reloads the
		// object list before checking names.
		fieldsReady = false;
	}

	public SetupEntitySecurityInfo fetchSetupEntitySecurity(SetupEntityType entityType,
			List<Proset> prosets, IProgressMonitor monitor) {
		
		// The true flag is passed through to the store on every fetch.
		return setupEntitySecurity.getSecurityInfo(entityType, prosets, true, monitor);
	}

	public void saveSetupEntitySecurity(SetupEntityType entityType, List<SetupEntityAssignment> assignments, IProgressMonitor monitor) {
		setupEntitySecurity.saveAssignments(entityType, assignments, monitor);
	}

	public SetupEntity findSetupEntity(SetupEntityType entityType, String name) {
		// The lookup takes a NullProgressMonitor, so it reports no progress and cannot be
		// cancelled through a monitor.
		return setupEntitySecurity.getByName(entityType, name, new NullProgressMonitor());
	}

	/**
	 * Returns the facade's own store instance, so callers share its cache and see the effect of
	 * reset.
	 */
	public SetupEntityStore getSetupEntitySecurity() {
		return setupEntitySecurity;
	}
	public PermissionsAccessInfo fetchPermissionsSecurity(List<Proset> prosets, IProgressMonitor monitor) {
		return permissionsSecurity.getAccessInfo(prosets, monitor);
	}

	public void savePermissionsSecurity(List<PermissionsAssignment> assignments, IProgressMonitor monitor) {
		permissionsSecurity.saveAssignments(assignments, monitor);
	}

	public TabSecurityInfo fetchTabSecurity(List<Proset> prosets, IProgressMonitor monitor) {
		// As with setup entities, the true flag is always passed to the tab service.
		return tabSecurity.getTabSecurityInfo(prosets, true, monitor);
	}

	public void saveTabSecurity(List<TabAssignment> assignments, IProgressMonitor monitor) {
		tabSecurity.saveAssignments(assignments, monitor);
	}

	public FieldSecurityInfo fetchFieldSecurity(List<Proset> prosets, List<String> objectNames, IProgressMonitor monitor) {
		// Load the object list once so unknown object names can be skipped
		if (!fieldsReady) {
			connection.getSobjectsList(true);
			fieldsReady = true;
		}
		// Names the connection does not recognise are dropped, e.g. ["Account", "Foo__c"] with
		// only Account valid queries fields for Account alone; an empty result still goes to the
		// repository.
		List<String> actualObjectNames = objectNames.stream()
			.filter(item -> connection.isValidObject(item))
			.collect(Collectors.toList());
		
		return fieldSecurity.queryFieldSecurity(prosets, actualObjectNames, monitor);
	}

	/**
	 * Exposes the same repository instance used by fetchFieldSecurity and saveFieldSecurity.
	 */
	public FieldPermissionRepository getFieldSecurity() {
		return fieldSecurity;
	}
	
	public ObjectSecurityLoader getObjectSecurity() {
		return objectSecurity;
	}
	
	
	public void saveFieldSecurity(List<FieldPermission> fieldPermissions, IProgressMonitor monitor) {
		// The permissions and monitor are passed unchanged to the field repository's
		// saveFieldPermissions.
		fieldSecurity.saveFieldPermissions(fieldPermissions, monitor);
	}
}
