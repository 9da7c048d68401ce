/*
 * Reads the Sales_Ops permission set of two StandInConnection orgs through
 * ProsetSecurityDataService and checks three views of it: system permissions, tabs and Apex class
 * access. Each test builds a matrix or model from a fetch, changes one cell for index 1, the
 * target's proset in these calls, saves the pending changes through the service, then fetches
 * again. The second fetch shows the change in the target only, with the source unchanged. Both
 * orgs are started once and shared by every test of the class, so a change saved in one test
 * remains for those that run after it.
 */
package com.raldefen.realfire.internal.compareprosets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.realfire.internal.bulkassigner.permsets.model.AssignType;
import com.raldefen.realfire.internal.connection.StandInConnection;
import com.raldefen.realfire.internal.compareprosets.permissions.ProsetPermissionsMatrix;
import com.raldefen.realfire.internal.compareprosets.permissions.model.GlobalPermissionsAccessInfo;
import com.raldefen.realfire.internal.compareprosets.setupentity.ProsetEntityMatrix;
import com.raldefen.realfire.internal.compareprosets.tabs.ProsetTabModel;
import com.raldefen.realfire.internal.compareprosets.tabs.model.TabAssignType;
import com.raldefen.realfire.internal.connection.model.query.TabRecord;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;
import com.raldefen.realfire.internal.prosetgroups.model.ProsetType;
import com.raldefen.realfire.internal.usersmgmt.model.SetupEntity;
import com.raldefen.realfire.internal.usersmgmt.model.SetupEntityType;

import java.nio.file.Path;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Compares and edits the system permissions, tabs and Apex class access of a permission set in two stand-in orgs, as
 * the editor's pages do once the picker has loaded the orgs' profiles and permission sets.
 */
class ProsetPermissionsCompareTest {
	private static StandInConnection source, target;
	private final NullProgressMonitor monitor = new NullProgressMonitor();
	private final ProsetSecurityDataService service = new ProsetSecurityDataService();

	@BeforeAll
	static void start(@TempDir Path workspace) throws Exception {
		StandInConnection.useWorkspace(workspace);
		source = new StandInConnection("Source");
		target = new StandInConnection("Target");
		// Each org loads its profiles and permission sets once here, before any test asks the
		// service for their security.
		for (StandInConnection org : List.of(source, target))
			org.con.getConnectionMetadata().getProsets(true, new NullProgressMonitor()); // as the picker loads them
	}

	@AfterAll
	static void stop() {
		source.stop();
		target.stop();
	}

	/**
	 * The same Id, name and label for both orgs; only the connection differs, so the two prosets
	 * name one permission set in two orgs.
	 */
	private static Proset salesOps(StandInConnection org) {
		return new Proset().setConnection(org.con).setId("0PS000000000002GAA").setPermsetId("0PS000000000002GAA")
				.setName("Sales_Ops").setLabel("Sales Operations").setType(ProsetType.permset).setCustom(true);
	}

	private ProsetPermissionsMatrix fetch() {
		// Source first, then target, which is the order the indexes below follow.
		List<Proset> prosets = List.of(salesOps(source), salesOps(target));
		GlobalPermissionsAccessInfo info = service.fetchPermissionsSecurity(prosets, monitor);
		// The info gets the proset list before the matrix is built from it.
		info.setProsets(prosets);
		return new ProsetPermissionsMatrix(info);
	}

	@Test
	void comparesAndSavesSystemPermissionsAcrossOrgs() {
		ProsetPermissionsMatrix matrix = fetch();
		// The first visible permission is assigned in both orgs at the start.
		assertEquals("PermissionsApiEnabled", matrix.getVisibleFields().get(0).getName());
		assertEquals(List.of(AssignType.assigned, AssignType.assigned), List.of(matrix.getAssignType(0, 0), matrix.getAssignType(1, 0)));

		// Unassigning it for the target leaves the matrix holding a pending change.
		matrix.setAssignType(1, 0, AssignType.unassigned);
		assertTrue(matrix.isAssigned(1, 0) && matrix.hasChanges());
		service.savePermissionsSecurity(matrix.getUpdatedAssignments(), monitor);
		// After the save the pending list is empty.
		assertTrue(matrix.getUpdatedAssignments().isEmpty());

		matrix = fetch();
		// With the difference filter and no text, only the permission now unlike in the two orgs
		// remains.
		matrix.applyFieldFilter(FilterMode.difference, "");
		assertEquals("Showing 1 Permissions and 2 Profiles/Permsets", matrix.getShowingSummary());
		// The refetch shows the saved change: still assigned in the source, unassigned in the
		// target.
		assertEquals(List.of(AssignType.assigned, AssignType.unassigned), List.of(matrix.getAssignType(0, 0), matrix.getAssignType(1, 0)));
	}

	@Test
	void comparesAndSavesTabSettingsAcrossOrgs() {
		List<Proset> prosets = List.of(salesOps(source), salesOps(target));
		ProsetTabModel model = new ProsetTabModel(service.fetchTabSecurity(prosets, monitor));
		// Index 2 is Opportunities and index 3 is Projects, and the second index of getAssignType
		// follows this list.
		assertEquals(List.of("Accounts", "Contacts", "Opportunities", "Projects"), model.getVisibleTabs().stream().map(TabRecord::getLabel).toList());
		assertEquals(List.of(TabAssignType.DefaultOn, TabAssignType.Unassigned), List.of(model.getAssignType(0, 2), model.getAssignType(0, 3)));

		// Gives the target's Projects tab DefaultOff; the refetch shows the source still
		// Unassigned.
		model.setAssignType(1, 3, TabAssignType.DefaultOff);
		service.saveTabSecurity(model.getChangedAssignments(), monitor);
		model = new ProsetTabModel(service.fetchTabSecurity(prosets, monitor));
		assertEquals(List.of(TabAssignType.Unassigned, TabAssignType.DefaultOff), List.of(model.getAssignType(0, 3), model.getAssignType(1, 3)));
	}

	/** A tab unassigned in one proset before saving no longer counts as the same as the other. */
	@Test
	void anUnassignedTabDiffersFromOneStillAssigned() {
		ProsetTabModel model = new ProsetTabModel(service.fetchTabSecurity(List.of(salesOps(source), salesOps(target)), monitor));
		// Opportunities starts with the same setting in both orgs.
		assertFalse(model.hasMixedAssignments(2));
		model.setAssignType(0, 2, TabAssignType.Unassigned);
		assertTrue(model.hasMixedAssignments(2));
	}

	@Test
	void comparesAndSavesApexClassAccessAcrossOrgs() {
		List<Proset> prosets = List.of(salesOps(source), salesOps(target));
		ProsetEntityMatrix matrix = new ProsetEntityMatrix(SetupEntityType.ApexClass,
				service.fetchSetupEntitySecurity(SetupEntityType.ApexClass, prosets, monitor));
		// AccountService is index 0 and ProjectController index 1.
		assertEquals(List.of("AccountService", "ProjectController"), matrix.getEntities().stream().map(SetupEntity::getFullName).toList());
		assertEquals(List.of(AssignType.assigned, AssignType.unassigned), List.of(matrix.getAssignType(0, 0), matrix.getAssignType(0, 1)));

		// Grants the target ProjectController, which the source lacks; after the save and refetch
		// the source stays unassigned.
		matrix.setAssignType(1, 1, AssignType.assigned);
		service.saveSetupEntitySecurity(SetupEntityType.ApexClass, matrix.getPendingAssignments(), monitor);
		matrix = new ProsetEntityMatrix(SetupEntityType.ApexClass, service.fetchSetupEntitySecurity(SetupEntityType.ApexClass, prosets, monitor));
		assertEquals(List.of(AssignType.unassigned, AssignType.assigned), List.of(matrix.getAssignType(0, 1), matrix.getAssignType(1, 1)));
	}
}
