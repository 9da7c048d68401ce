/*
 * Holds one fixed, ordered list of attribute descriptions for a new custom object and checks rows
 * against it. Each FieldAttribute pairs a column title with a dotted metadata path, a column type
 * and a width, and some carry a required flag or a picklist of stored value to shown label.
 * validate walks every row, collects all problems instead of stopping at the first, and shares one
 * set of API names across rows to find duplicates.
 */
package com.raldefen.realfire.internal.editor.objecteditor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.datatable.ColumnType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The attributes of a new custom object, in column order, and their checks.
 */
public class ObjectFieldRegistry {

	/**
	 * List order is column order; dotted paths such as nameField.label address a nested property.
	 */
	private static final List<FieldAttribute> FIELDS = Dtils.listOf(
			new FieldAttribute("Label", "label", ColumnType.text, 150).setRequired(true),
			new FieldAttribute("Plural Label", "pluralLabel", ColumnType.text, 150).setRequired(true),
			new FieldAttribute("API Name", "fullName", ColumnType.text, 150).setRequired(true),
			new FieldAttribute("Record Name", "nameField.label", ColumnType.text, 150).setRequired(true),
			new FieldAttribute("Record Name Type", "nameField.type", ColumnType.text, 110)
					.setPicklist(Dtils.mapOf("Text", "Text", "AutoNumber", "Auto Number")),
			new FieldAttribute("Display Format", "nameField.displayFormat", ColumnType.text, 120),
			new FieldAttribute("Description", "description", ColumnType.text, 200),
			new FieldAttribute("Sharing Model", "sharingModel", ColumnType.text, 130).setPicklist(Dtils.mapOf("Private",
					"Private", "Read", "Public Read Only", "ReadWrite", "Public Read/Write", "ControlledByParent",
					"Controlled by Parent")),
			new FieldAttribute("Deployment Status", "deploymentStatus", ColumnType.text, 120)
					.setPicklist(Dtils.mapOf("Deployed", "Deployed", "InDevelopment", "In Development")),
			new FieldAttribute("Allow Reports", "enableReports", ColumnType.boolean_, 90),
			new FieldAttribute("Allow Activities", "enableActivities", ColumnType.boolean_, 90),
			new FieldAttribute("Track Field History", "enableHistory", ColumnType.boolean_, 90),
			new FieldAttribute("Allow Search", "enableSearch", ColumnType.boolean_, 90));

	public static List<FieldAttribute> getFields() {
		return FIELDS;
	}

	/**
	 * The problems of all rows, one a line, or null when there are none.
	 */
	public static String validate(List<FieldAttribute> fields, List<? extends MetadataBase> entries) {
		List<String> errors = new ArrayList<>();
		Set<String> names = new HashSet<>();
		for (int i = 0; i < entries.size(); i++) {
			MetadataBase e = entries.get(i);
			String row = "Row " + (i + 1) + ": ";
			for (FieldAttribute fa : fields) {
				if (fa.isRequired() && Dtils.isBlank(e.getAttribute(fa.getName()))) {
					errors.add(row + fa.getName() + " is required");
				}
			}
			String api = e.getApiName();
			// A blank API name skips the format, duplicate and Display Format checks for that row,
			// so only the required checks above apply to it.
			if (Dtils.isBlank(api)) {
				continue;
			}
			// Only a name ending in __c keeps a base; any other name gets an empty base, which the
			// pattern rejects, so a missing suffix is reported by the same message.
			String base = api.endsWith("__c") ? api.substring(0, api.length() - 3) : "";
			// A letter first, then letters or digits, each optionally preceded by one underscore:
			// base My_Obj2 passes, My__Obj fails on the double underscore, and Obj_ fails because
			// an underscore must be followed by a letter or digit.
			if (!base.matches("[A-Za-z](_?[A-Za-z0-9])*")) {
				errors.add(row + "API Name " + api
						+ " must start with a letter, use only letters, digits and single underscores and end with __c");
			}
			// Names are compared in lower case, so with Foo__c in row 1 and foo__c in row 3, row 3
			// is reported as a duplicate.
			if (!names.add(api.toLowerCase())) {
				errors.add(row + "API Name " + api + " is used more than once");
			}
			if ("Auto Number".equals(e.getString("Record Name Type")) && Dtils.isBlank(e.getString("Display Format"))) {
				errors.add(row + "Display Format is required for an Auto Number record name");
			}
		}
		return errors.isEmpty() ? null : Dtils.join(errors, "\n");
	}
}
