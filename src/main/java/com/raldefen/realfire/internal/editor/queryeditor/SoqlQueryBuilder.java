/*
 * Produces a SOQL select for one object. With a field group it reads the object's description and
 * lists the matching fields. Without one it opens the SOQL builder dialog and returns what the
 * user built, or null if the dialog is not confirmed.
 */
package com.raldefen.realfire.internal.editor.queryeditor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.SfdcRefData;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.fieldgroup.model.FieldGroup;
import com.raldefen.realfire.internal.soqlbuilder.SoqlBuilderDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SoqlQueryBuilder {

	// Retrieve the field list
	public String buildSelectQuery(SalesforceConnection conn, String objName,
			FieldGroup fg, Integer limit) {

		List<String> fields = new ArrayList<>();

		if (fg != null) {
			SobjectDetails describeMetadata = conn.getObjectDetails(objName);
			for (SobjectField fld : describeMetadata.getFields()) {
				String fieldName = fld.getName();

				if (fg.isMatches(fieldName)) {
					// Metadata is skipped only on tooling objects; Fullname is skipped on every
					// object.
					if (SfdcRefData.INSTANCE.isToolingObject(describeMetadata.getName())) {
						if (fieldName.equalsIgnoreCase("Metadata"))
							continue;
					}

					if (fieldName.equalsIgnoreCase("Fullname"))
						continue;

					fields.add(fieldName);
				}
			}
		} else {
			SoqlBuilderDialog dialog = new SoqlBuilderDialog(
					Utils.getActiveShell(), conn, objName, true);

			if (Utils.isOk(dialog.open()) ) {
				return dialog.getSoql();
			}
		}

		// Also reached when the dialog is cancelled or when no field matches the group.
		if (fields.size() == 0) {
			return null;
		}

		Collections.sort(fields,
				(a, b) -> Dtils.compareStringsIgnoreCase(a, b));

		// Name moves to the front first and Id after it, so Id ends up first: [Amount, Id, Name]
		// becomes [Id, Name, Amount]. Both checks are case-sensitive.
		if (fields.contains("Name")) {
			fields.remove("Name");
			fields.add(0, "Name");
		}

		if (fields.contains("Id")) {
			fields.remove("Id");
			fields.add(0, "Id");
		}

		return formatQuery(fields, objName, limit);
	}

	private String formatQuery(List<String> fields, String objName,
			Integer limit) {
		StringBuilder soql = new StringBuilder();

		for (String f : fields) {
			if (soql.length() == 0) {
				soql = new StringBuilder("select ");
			} else {
				soql.append(", ");
			}

			soql.append(f);
		}

		soql.append(" from " + objName);

		// A null or non-positive limit omits the clause. A limit of 10 on Account gives "select
		// Id, Name from Account limit 10".
		if (limit != null && limit > 0)
			soql.append(" limit " + limit);

		return soql.toString();
	}
}
