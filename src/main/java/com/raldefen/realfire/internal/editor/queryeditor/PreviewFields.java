/*
 * Chooses which field names to show when previewing records of a Salesforce object, using the
 * object details fetched through the connection. fieldsForPreview is the entry point: it returns
 * every field, a configured preview mapping, or a fallback from nameAndIdFields, which pairs the
 * one label-like field picked by nameFields with Id.
 */
package com.raldefen.realfire.internal.editor.queryeditor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.RecordPreviewFieldsType;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.recordpreview.PreviewFieldsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class PreviewFields {

	public static List<String> nameAndIdFields(SalesforceConnection connection,
			String objectName) {
		// nameFields yields exactly one field, so after adding Id the list has at most two
		// entries; when nameFields itself fell back to Id, the case-insensitive dedupe collapses
		// the pair to a single Id.
		List<String> fields = nameFields(connection, objectName);
		fields.add("Id");
		return Dtils.dedupeIgnoreCase(fields);
	}

	public static List<String> nameFields(SalesforceConnection connection, String objectName) {
		SobjectDetails details = connection.getObjectDetails(objectName);
		if (details == null)
			return Dtils.listOf("Id");

		// The first candidate present wins, in the order Name, MasterLabel, DeveloperName,
		// Subject, Title; an object with none of them, or with no details at all, gets Id.
		if (details.hasNameField())
			return Dtils.listOf("Name");
		if (details.isValidField("MasterLabel"))
			return Dtils.listOf("MasterLabel");
		if (details.isValidField("DeveloperName"))
			return Dtils.listOf("DeveloperName");

		if (details.isValidField("Subject"))
			return Dtils.listOf("Subject");
		if (details.isValidField("Title"))
			return Dtils.listOf("Title");

		return Dtils.listOf("Id");
	}

	public static List<String> fieldsForPreview(SalesforceConnection connection, String sobject,
			RecordPreviewFieldsType v) {
		// All fields of the object
		if (v.isAll() && connection.getObjectDetails(sobject) != null)
			return connection.getObjectDetails(sobject).getFields().stream()
					.map(f -> f.getName())
					.collect(Collectors.toList());

		// Check for Preview Object Mappings
		List<String> fields = new ArrayList<>();
		SobjectDetails details = connection.getObjectDetails(sobject);
		// Configured preview fields the object no longer has are dropped, so a stale mapping does
		// not put an invalid field into the query.
		if (v.isPreview() && details != null)
			fields = PreviewFieldsManager.INSTANCE.getPreviewFields(sobject).stream()
					.filter(f -> details.isValidField(f)).collect(Collectors.toList());

		// If no fields are found, then return Name and Id fields
		if (fields.isEmpty())
			fields = PreviewFields.nameAndIdFields(connection, sobject);

		return fields;
	}

}
