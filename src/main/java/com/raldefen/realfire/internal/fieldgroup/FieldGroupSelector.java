/*
 * Supplies the built-in field groups as constants and reads the groups saved for a connection from
 * fieldgroups.json in its directory through WorkspaceManager. Two built-ins keep the "*" pattern
 * but override isMatches with a negated test.
 */
package com.raldefen.realfire.internal.fieldgroup;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.fieldgroup.model.FieldGroup;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The fixed field groups and the groups saved for an org, in fieldgroups.json of its connection
 * directory.
 */
public class FieldGroupSelector {

	public static final FieldGroupSelector INSTANCE = new FieldGroupSelector();

	public static final FieldGroup ALL_FIELDS = new FieldGroup("All Fields", "*");
	/**
	 * Matches names ending in __c, ignoring case.
	 */
	public static final FieldGroup CUSTOM_FIELDS = new FieldGroup("All Custom Fields", "*__c");
	/**
	 * Matches exactly the names CUSTOM_FIELDS rejects: "Name" matches, "Score__c" does not.
	 */
	public static final FieldGroup STANDARD_FIELDS = new FieldGroup("All Standard Fields", "*") {
		@Override
		public boolean isMatches(String fieldName) {
			return !CUSTOM_FIELDS.isMatches(fieldName);
		}
	};
	/**
	 * Decides through Utils.isSystemField instead of its pattern.
	 */
	public static final FieldGroup NON_SYSTEM_FIELDS = new FieldGroup("All except System Fields", "*") {
		@Override
		public boolean isMatches(String fieldName) {
			return !Utils.isSystemField(fieldName);
		}
	};

	/** The saved groups of the object, and those saved for every object. */
	public List<FieldGroup> getFieldGroups(SalesforceConnection connection, String objectName) {
		WorkspaceManager workspace = WorkspaceManager.instance;
		// A group with a blank objectName applies to any object; any other group must match
		// objectName, ignoring case.
		return workspace.readJsonList(workspace.getConnectionDir(connection) + "/fieldgroups.json", FieldGroup.class)
				.stream().filter(g -> Dtils.isBlank(g.getObjectName()) || g.getObjectName().equalsIgnoreCase(objectName))
				.collect(Collectors.toList());
	}
}
