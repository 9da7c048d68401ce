/*
 * A UserRole query record whose DeveloperName is read from its fields by name.
 */
package com.raldefen.realfire.internal.usersmgmt.model;

import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;

/**
 * A UserRole record.
 */
public class UserRoleRecord extends SfdcRecord {

	public String getDeveloperName() {
		return getString("DeveloperName");
	}
}
