/*
 * Builds two permission-set Proset values on a StandInConnection org and asks ProsetAccessLoader
 * for system-permission access only. Exactly one ProsetAccess is expected, for Sales_Ops. So
 * Project_Manager must yield no system-permission row, and the row's type, permission name and
 * access value are checked together.
 */
package com.raldefen.realfire.internal.manageprosets;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raldefen.realfire.internal.connection.StandInConnection;
import com.raldefen.realfire.internal.manageprosets.model.ProsetAccess;
import com.raldefen.realfire.internal.manageprosets.model.ProsetResourceType;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;
import com.raldefen.realfire.internal.prosetgroups.model.ProsetType;

import java.nio.file.Path;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Views the system permissions the stand-in org's permission sets grant. */
class ProsetAccessLoaderTest {

	@Test
	void listsTheSystemPermissionsOfPermissionSets(@TempDir Path workspace) throws Exception {
		// The workspace is set before the StandInConnection constructor runs, so the org is
		// created against the temporary directory.
		StandInConnection.useWorkspace(workspace);
		StandInConnection org = new StandInConnection("Stand-in");
		try {
			List<Proset> prosets = List.of(proset(org, "0PS000000000001GAA", "Project_Manager"), proset(org, "0PS000000000002GAA", "Sales_Ops"));
			// Only SystemPerm is passed, so other resource types are not asked for and cannot add
			// rows to the count of 1.
			List<ProsetAccess> access = ProsetAccessLoader.instance.getAccessForTypes(org.con, prosets,
					List.of(ProsetResourceType.SystemPerm), new NullProgressMonitor());
			assertEquals(1, access.size());
			ProsetAccess a = access.get(0);
			assertEquals(List.of("Sales_Ops", "System Permission", "PermissionsApiEnabled", "Assigned"),
					List.of(a.name, a.resourceType, a.resourceName, a.access));
		} finally {
			// stop() runs in finally, so the org ends even when an assertion fails.
			org.stop();
		}
	}

	/**
	 * The same id serves as both the Proset id and its permission-set id, and every value built
	 * here is of type permset on the given org's connection.
	 */
	private static Proset proset(StandInConnection org, String id, String name) {
		return new Proset().setConnection(org.con).setId(id).setPermsetId(id).setName(name).setType(ProsetType.permset);
	}
}
