/*
 * Wraps a User row, reading fields, including dotted relationship paths such as Profile.Name, from
 * the inherited store by key. Two setters write back Username and UserType and return this for
 * chaining.
 */
package com.raldefen.realfire.internal.connection.model.query;

import com.raldefen.common.core.utils.UILabelProvider;

/**
 * A User record.
 */
public class UserRecord extends SfdcRecord implements UILabelProvider {

	public String getUsername() {
		return getString("Username");
	}

	public UserRecord setUsername(String username) {
		setField("Username", username);
		return this;
	}

	public String getEmail() {
		return getString("Email");
	}

	public String getUserType() {
		return getString("UserType");
	}

	public UserRecord setUserType(String userType) {
		setField("UserType", userType);
		return this;
	}

	public String getProfileId() {
		return getString("ProfileId");
	}

	public String getProfileName() {
		return getString("Profile.Name");
	}

	/**
	 * Returns the Boolean itself, so null means IsActive was not loaded, unlike the primitive
	 * flags of the other record types.
	 */
	public Boolean getActive() {
		return getBoolean("IsActive");
	}

	public String getTitle() {
		return getString("Title");
	}

	public String getDepartment() {
		return getString("Department");
	}

	public String getDivision() {
		return getString("Division");
	}

	public String getRoleName() {
		return getString("UserRole.Name");
	}

	public String getManagerName() {
		return getString("Manager.Name");
	}

	public String getLicense() {
		return getString("Profile.UserLicense.Name");
	}

	/**
	 * "Name (username)", or the username alone when the name is not loaded.
	 */
	@Override
	public String getUILabel() {
		// With Name Ann Lee and Username alee the label is Ann Lee (alee), and a missing username
		// prints as null.
		return getName() == null ? getUsername() : getName() + " (" + getUsername() + ")";
	}
}
