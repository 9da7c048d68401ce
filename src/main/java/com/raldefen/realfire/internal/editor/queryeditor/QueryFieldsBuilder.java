/*
 * Builds a SOQL select statement for one object. With a field group, it filters the object's
 * fields by the filter type and the group's patterns, sorts them and composes the text; without
 * one, it opens the interactive builder dialog and returns whatever SOQL that dialog produces. A
 * null result means no statement was built.
 */
package com.raldefen.realfire.internal.editor.queryeditor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.SfdcRefData;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.fieldgroup.model.FieldGroup;
import com.raldefen.realfire.internal.soqlbuilder.SoqlBuilderDialog;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.preferences.model.FieldsFilterType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class QueryFieldsBuilder {

	public String buildSelectQuery(SalesforceConnection connection, String objectName,
			FieldGroup fieldGroup, Integer limit, FieldsFilterType filterType, boolean addWhere) {
		List<String> fieldNames = new ArrayList<>();
		if (fieldGroup != null) {
			SobjectDetails objectDetails = connection.getObjectDetails(objectName);
			// Collect matching fields
			for (SobjectField field : objectDetails.getFields()) {
				String fn = field.getName();

				// A null filter type or any value other than all and all_except_system includes
				// nothing, which leads to a null result.
				boolean isIncluded = isFieldIncluded(field, filterType);
				if (isIncluded && fieldGroup.isMatches(fn)) {
					// Tooling objects skip the Metadata field; Fullname is always skipped
					if (SfdcRefData.INSTANCE.isToolingObject(objectDetails.getName())) {
						if (!fn.equalsIgnoreCase("Metadata") && !fn.equalsIgnoreCase("Fullname"))
							fieldNames.add(fn);
					} else {
						if (!fn.equalsIgnoreCase("Fullname"))
							fieldNames.add(fn);
					}
				}
			}

		} else {
			SoqlBuilderDialog sqd = new SoqlBuilderDialog(Utils.getModalShell(), connection, objectName,
					true);
			// A zero return code is taken as confirmation; any other code falls through with an
			// empty field list and returns null.
			if (Utils.isZero(sqd.open()))
				return sqd.getSoql();
		}

		if (fieldNames.size() == 0)
			return null;

		Collections.sort(fieldNames, (f1, f2) -> {
			return Dtils.compareStringsIgnoreCase(f1, f2);
		});

		// Name is moved to the front first and Id second, so Id ends up first: sorted [Amount, Id,
		// Name] becomes [Id, Name, Amount].
		if (fieldNames.contains("Name")) {
			fieldNames.remove("Name");
			fieldNames.add(0, "Name");
		}

		if (fieldNames.contains("Id")) {
			fieldNames.remove("Id");
			fieldNames.add(0, "Id");
		}

		return composeQuery(fieldNames, objectName, limit, addWhere);
	}

	private boolean isFieldIncluded(SobjectField f, FieldsFilterType filter) {
		if (filter == FieldsFilterType.all)
			return true;

		if (filter == FieldsFilterType.all_except_system) {
			return !f.isSystemField();
		}
		return false;
	}

	private String composeQuery(List<String> fieldNames, String entityPluralName, Integer limit,
			boolean addWhere) {
		StringBuilder fieldsBuf = new StringBuilder();

		for (String fieldName : fieldNames) {
			if (fieldsBuf.length() == 0)
				fieldsBuf = new StringBuilder("select ");
			else
				fieldsBuf.append(", ");

			fieldsBuf.append(fieldName);
			// Fields are appended until the select list reaches 14000 characters; the field that
			// crosses the limit is kept and the rest are dropped.
			if (fieldsBuf.toString().length() >= 14000) {
				break;
			}
		}

		fieldsBuf.append(" from ").append(entityPluralName);

		// append limit
		if (limit != null && limit > 0) {
			fieldsBuf.append(" limit ").append(limit);
		}

		return fieldsBuf.toString();
	}
}
