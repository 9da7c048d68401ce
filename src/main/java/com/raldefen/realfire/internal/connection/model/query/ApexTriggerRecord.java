/*
 * Reads an ApexTrigger's fields through the inherited getString and getBoolean accessors, and each
 * usage flag turns the stored Boolean into a primitive through flag.
 */
package com.raldefen.realfire.internal.connection.model.query;

/**
 * An ApexTrigger record with its usage flags.
 */
public class ApexTriggerRecord extends SfdcRecord {

	public String getApiVersion() {
		return getString("ApiVersion");
	}

	public String getStatus() {
		return getString("Status");
	}

	public boolean isValid() {
		return flag("IsValid");
	}

	public boolean isBeforeInsert() {
		return flag("UsageBeforeInsert");
	}

	public boolean isAfterInsert() {
		return flag("UsageAfterInsert");
	}

	public boolean isBeforeUpdate() {
		return flag("UsageBeforeUpdate");
	}

	public boolean isAfterUpdate() {
		return flag("UsageAfterUpdate");
	}

	public boolean isBeforeDelete() {
		return flag("UsageBeforeDelete");
	}

	public boolean isAfterDelete() {
		return flag("UsageAfterDelete");
	}

	public boolean isAfterUndelete() {
		return flag("UsageAfterUndelete");
	}

	/**
	 * A null or absent value reads as false, so a record loaded without the usage columns reports
	 * every event as unused.
	 */
	private boolean flag(String field) {
		return Boolean.TRUE.equals(getBoolean(field));
	}
}
