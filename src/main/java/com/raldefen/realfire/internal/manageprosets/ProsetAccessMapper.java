/*
 * Turns one object permission record into a ProsetAccess row whose resource type is Object, named
 * after the record's SobjectType field.
 */
package com.raldefen.realfire.internal.manageprosets;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.manageprosets.model.ProsetAccess;

import java.util.ArrayList;
import java.util.List;

public class ProsetAccessMapper {

	public static ProsetAccess toProsetAccess(SfdcRecord rec) {
		// Flags are checked in a fixed order, so a record granting Read and Edit yields the list
		// Read, Edit, and a record with no flags yields an empty list before toSpacedCsv joins it.
		List<String> access = new ArrayList<>();
		if (rec.getBoolean("PermissionsCreate")) {
			access.add("Create");
		}
		if (rec.getBoolean("PermissionsRead")) {
			access.add("Read");
		}
		if (rec.getBoolean("PermissionsEdit")) {
			access.add("Edit");
		}
		if (rec.getBoolean("PermissionsDelete")) {
			access.add("Delete");
		}
		if (rec.getBoolean("PermissionsViewAllRecords")) {
			access.add("View All");
		}
		if (rec.getBoolean("PermissionsModifyAllRecords")) {
			access.add("Modify All");
		}

		ProsetAccess pa = new ProsetAccess();
		pa.resourceType = "Object";
		pa.resourceName = rec.getString("SobjectType");
		pa.access = Dtils.toSpacedCsv(access);
		pa.accesId = rec.getId();
		return pa;
	}


}
