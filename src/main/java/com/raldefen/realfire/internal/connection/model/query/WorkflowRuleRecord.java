package com.raldefen.realfire.internal.connection.model.query;

/**
 * A WorkflowRule record; its active flag is added from the rule's metadata.
 */
public class WorkflowRuleRecord extends SfdcRecord {

	public String getTableEnumOrId() {
		return getString("TableEnumOrId");
	}

	public boolean isActive() {
		return Boolean.TRUE.equals(getBoolean("active"));
	}
}
