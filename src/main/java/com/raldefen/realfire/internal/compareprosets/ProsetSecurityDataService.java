/*
 * Groups prosets, or pending permission changes, by their Salesforce connection and hands each
 * group to that connection's ProsetSecurityFacade in its own parallel task, one task per distinct
 * connection. Fetch methods share one Global*Info result across their tasks, wait on await, and
 * then return it. All fetches except the system/app permissions fetch also attach the full input
 * proset list. Save methods group and wait the same way but return nothing. The setup entity,
 * field and tab fetches rethrow a first BusinessException as itself, while the other methods let
 * ParallelExecutionException through.
 */
package com.raldefen.realfire.internal.compareprosets;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.MultiMap;
import com.raldefen.common.core.utils.ParallelExecutionException;
import com.raldefen.common.core.utils.ParallelExecutor;
import com.raldefen.realfire.internal.compareprosets.fields.model.FieldPermission;
import com.raldefen.realfire.internal.compareprosets.fields.model.FieldSecurityInfo;
import com.raldefen.realfire.internal.compareprosets.fields.model.GlobalFieldSecurityInfo;
import com.raldefen.realfire.internal.compareprosets.objects.model.GlobalObjectSecurityInfo;
import com.raldefen.realfire.internal.compareprosets.objects.model.ObjectPermission;
import com.raldefen.realfire.internal.compareprosets.objects.model.ObjectSecurityInfo;
import com.raldefen.realfire.internal.compareprosets.permissions.model.GlobalPermissionsAccessInfo;
import com.raldefen.realfire.internal.compareprosets.permissions.model.PermissionsAccessInfo;
import com.raldefen.realfire.internal.compareprosets.permissions.model.PermissionsAssignment;
import com.raldefen.realfire.internal.compareprosets.setupentity.model.GlobalSetupEntitySecurityInfo;
import com.raldefen.realfire.internal.compareprosets.setupentity.model.SetupEntityAssignment;
import com.raldefen.realfire.internal.compareprosets.setupentity.model.SetupEntitySecurityInfo;
import com.raldefen.realfire.internal.compareprosets.tabs.model.GlobalTabSecurityInfo;
import com.raldefen.realfire.internal.compareprosets.tabs.model.TabAssignment;
import com.raldefen.realfire.internal.compareprosets.tabs.model.TabSecurityInfo;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;
import com.raldefen.realfire.internal.usersmgmt.model.SetupEntityType;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Runs each security fetch or save once per Salesforce connection in parallel, then merges the
 * per-connection results into one global result.
 */
public class ProsetSecurityDataService {

	/**
	 * The fields list is passed unchanged to every connection's facade, so each connection
	 * receives the same object summaries alongside its own prosets.
	 */
	public GlobalObjectSecurityInfo fetchObjectSecurity(List<Proset> prosets,
			List<SobjectSummary> fields, IProgressMonitor monitor) {
		// Each connection's facade gets only the prosets that belong to it. An empty list submits
		// no task and yields an empty result.
		MultiMap<SalesforceConnection, Proset> byConnection = groupByConnection(prosets);
		
		GlobalObjectSecurityInfo result = new GlobalObjectSecurityInfo();
		// The size passed is the number of distinct connections, which equals the number of tasks
		// submitted below. Example: five prosets spread over two connections give two groups and
		// two tasks.
		ParallelExecutor executor = new ParallelExecutor("Fetch Object Security Details", byConnection.size());
		for (SalesforceConnection connection : byConnection.keySet()) {
			// Every task calls add on the same result object, each with its own connection as key.
			executor.submit(() -> {
				// The enhanced for loop gives each lambda its own connection value, so every task
				// reads the group and facade of the connection it was submitted for.
				ProsetSecurityFacade facade = connection.getCompareProSets();
				ObjectSecurityInfo info = facade.fetchObjectSecurity(byConnection.get(connection), fields, monitor);
				result.add(connection, info);
			});
		}
		// Waits for all tasks before the result is completed or returned. A task failure surfaces
		// here as ParallelExecutionException.
		executor.await();
		// Set after await, and with the full input list in its original order rather than the
		// per-connection groups.
		result.setProsets(prosets);
		return result;
	}

	/**
	 * Keys are whatever getConnection returns on each proset. Example: prosets A and B on
	 * connection X and C on connection Y give X mapped to A and B, and Y mapped to C.
	 */
	private MultiMap<SalesforceConnection, Proset> groupByConnection(List<Proset> prosets) {
		return Dtils.toMultiMap(prosets, item -> item.getConnection());
	}

	/**
	 * Each connection saves only the permissions grouped under it. Connections are written in
	 * parallel, not one after another.
	 */
	public void saveObjectSecurity(List<ObjectPermission> perms, IProgressMonitor monitor) {
		// Grouped inline by each permission's own connection, because groupByConnection only
		// accepts prosets.
		MultiMap<SalesforceConnection, ObjectPermission> byConnection = Dtils.toMultiMap(perms, item -> item.getConnection());
		ParallelExecutor executor = new ParallelExecutor("Save Object Security Changes", byConnection.size());
		for (SalesforceConnection connection : byConnection.keySet()) {
			executor.submit(() -> {
				ProsetSecurityFacade facade = connection.getCompareProSets();
				facade.saveObjectSecurity(byConnection.get(connection), monitor);
			});
		}
		// Returns only after every connection's save has ended. A failure reaches the caller as
		// ParallelExecutionException, with no BusinessException unwrapping.
		executor.await();
	}

	/**
	 * entityType is passed unchanged to every connection, so all connections load the same kind of
	 * setup entity for their own prosets.
	 */
	public GlobalSetupEntitySecurityInfo fetchSetupEntitySecurity(SetupEntityType entityType, List<Proset> prosets, IProgressMonitor monitor) {
		MultiMap<SalesforceConnection, Proset> byConnection = groupByConnection(prosets);
		
		GlobalSetupEntitySecurityInfo result = new GlobalSetupEntitySecurityInfo();
		ParallelExecutor executor = new ParallelExecutor("Fetch Setup Entity Details", byConnection.size());
		for (SalesforceConnection connection : byConnection.keySet()) {
			executor.submit(() -> {
				ProsetSecurityFacade facade = connection.getCompareProSets();
				SetupEntitySecurityInfo info = facade.fetchSetupEntitySecurity(entityType, byConnection.get(connection), monitor);
				result.add(connection, info);
			});
		}
		try {
			executor.await();
		} catch (ParallelExecutionException ex) {
			// Surface the first business error directly to the caller
			if (ex.getExceptions().get(0) instanceof BusinessException) {
				throw (BusinessException)ex.getExceptions().get(0);
			}
			// Only the first failure is checked. If it is not a BusinessException, the wrapped
			// exception propagates even when a later failure is one.
			throw ex;
		}
		// Reached only when every task finished without failure, since both catch branches
		// rethrow.
		result.setProsets(prosets);
		return result;
	}

	/**
	 * Assignments are grouped by their own connection, so one call can write to several
	 * connections at once.
	 */
	public void saveSetupEntitySecurity(SetupEntityType entityType, List<SetupEntityAssignment> assignments,
			IProgressMonitor monitor) {
		MultiMap<SalesforceConnection, SetupEntityAssignment> byConnection = Dtils
				.toMultiMap(assignments, (item) -> item.getConnection());

		// The executor label uses the entity type label, so entityType must be non-null even when
		// the list is empty.
		ParallelExecutor executor = new ParallelExecutor("Save " + entityType.getLabel() + " Security Changes", byConnection.size());
		for (SalesforceConnection connection : byConnection.keySet()) {
			executor.submit(() -> {
				ProsetSecurityFacade facade = connection.getCompareProSets();
				facade.saveSetupEntitySecurity(entityType, byConnection.get(connection), monitor);
			});
		}
		// A failure arrives as ParallelExecutionException even when its cause is a
		// BusinessException, since this save does not unwrap.
		executor.await();
	}

	/**
	 * objectNames goes to every connection unfiltered. Each facade then drops the names that are
	 * not valid on its own connection, so different connections can end up querying different sets
	 * of objects.
	 */
	public GlobalFieldSecurityInfo fetchFieldSecurity(List<Proset> prosets, List<String> objectNames,
			IProgressMonitor monitor) {
		MultiMap<SalesforceConnection, Proset> byConnection = groupByConnection(prosets);
		
		GlobalFieldSecurityInfo result = new GlobalFieldSecurityInfo();
		ParallelExecutor executor = new ParallelExecutor("Fetch Field Security Details", byConnection.size());
		for (SalesforceConnection connection : byConnection.keySet()) {
			executor.submit(() -> {
				ProsetSecurityFacade facade = connection.getCompareProSets();
				FieldSecurityInfo info = facade.fetchFieldSecurity(byConnection.get(connection), objectNames, monitor);
				result.add(connection, info);
			});
		}
		// Same unwrapping as the setup entity fetch: a first BusinessException reaches the caller
		// unwrapped.
		try {
			executor.await();
		} catch (ParallelExecutionException ex) {
			if (ex.getExceptions().get(0) instanceof BusinessException) {
				throw (BusinessException)ex.getExceptions().get(0);
			}
			throw ex;
		}

		// The proset list is attached only after a clean await, as in the setup entity fetch.
		result.setProsets(prosets);
		return result;
	}

	/**
	 * Returns the result as the tasks filled it. No proset list is attached here, unlike the
	 * object, setup entity, field and tab fetches.
	 */
	public GlobalPermissionsAccessInfo fetchPermissionsSecurity(List<Proset> prosets, IProgressMonitor monitor) {
		MultiMap<SalesforceConnection, Proset> byConnection = groupByConnection(prosets);
		
		GlobalPermissionsAccessInfo result = new GlobalPermissionsAccessInfo();
		ParallelExecutor executor = new ParallelExecutor("Fetch System/App Permission Security Details", byConnection.size());
		for (SalesforceConnection connection : byConnection.keySet()) {
			executor.submit(() -> {
				ProsetSecurityFacade facade = connection.getCompareProSets();
				PermissionsAccessInfo info = facade.fetchPermissionsSecurity(byConnection.get(connection), monitor);
				result.add(connection, info);
			});
		}
		// Failures here always propagate as ParallelExecutionException, without unwrapping.
		executor.await();

		return result;
	}

	public void savePermissionsSecurity(List<PermissionsAssignment> assignments, IProgressMonitor monitor) {
		MultiMap<SalesforceConnection, PermissionsAssignment> byConnection = Dtils
				.toMultiMap(assignments, (item) -> item.getConnection());

		// With an empty assignment list there are no keys, so no task is submitted and no facade
		// is called.
		ParallelExecutor executor = new ParallelExecutor("Save System Permission Security Changes", byConnection.size());
		for (SalesforceConnection connection : byConnection.keySet()) {
			executor.submit(() -> {
				ProsetSecurityFacade facade = connection.getCompareProSets();
				facade.savePermissionsSecurity(byConnection.get(connection), monitor);
			});
		}
		executor.await();
	}

	/**
	 * Follows the setup entity fetch step for step, including the BusinessException unwrapping.
	 * Only the executor label and the facade call differ.
	 */
	public GlobalTabSecurityInfo fetchTabSecurity(List<Proset> prosets, IProgressMonitor monitor) {
		MultiMap<SalesforceConnection, Proset> byConnection = groupByConnection(prosets);
		
		GlobalTabSecurityInfo result = new GlobalTabSecurityInfo();
		ParallelExecutor executor = new ParallelExecutor("Fetch Tab Details", byConnection.size());
		for (SalesforceConnection connection : byConnection.keySet()) {
			executor.submit(() -> {
				ProsetSecurityFacade facade = connection.getCompareProSets();
				TabSecurityInfo info = facade.fetchTabSecurity(byConnection.get(connection), monitor);
				result.add(connection,info);
			});
		}
		try {
			executor.await();
		} catch (ParallelExecutionException ex) {
			if (ex.getExceptions().get(0) instanceof BusinessException) {
				throw (BusinessException)ex.getExceptions().get(0);
			}
			throw ex;
		}
		result.setProsets(prosets);
		return result;
	}

	/**
	 * Tab assignments are grouped by connection and saved in parallel. An empty list writes
	 * nothing.
	 */
	public void saveTabSecurity(List<TabAssignment> assignments, IProgressMonitor monitor) {
		MultiMap<SalesforceConnection, TabAssignment> byConnection = Dtils
				.toMultiMap(assignments, (item) -> item.getConnection());

		ParallelExecutor executor = new ParallelExecutor("Save Tab Security Changes", byConnection.size());
		for (SalesforceConnection connection : byConnection.keySet()) {
			executor.submit(() -> {
				ProsetSecurityFacade facade = connection.getCompareProSets();
				facade.saveTabSecurity(byConnection.get(connection), monitor);
			});
		}
		executor.await();
	}

	/**
	 * Field permissions are saved through each connection's facade without the object-name check
	 * that the field fetch applies.
	 */
	public void saveFieldSecurity(List<FieldPermission> fieldPermissions, IProgressMonitor monitor) {
		MultiMap<SalesforceConnection, FieldPermission> byConnection = Dtils
				.toMultiMap(fieldPermissions, (item) -> item.getConnection());

		ParallelExecutor executor = new ParallelExecutor("Save Field Security Changes", byConnection.size());
		for (SalesforceConnection connection : byConnection.keySet()) {
			executor.submit(() -> {
				ProsetSecurityFacade facade = connection.getCompareProSets();
				facade.saveFieldSecurity(byConnection.get(connection), monitor);
			});
		}
		// Failures are not unwrapped here either. Any task error reaches the caller as
		// ParallelExecutionException.
		executor.await();
	}

}
