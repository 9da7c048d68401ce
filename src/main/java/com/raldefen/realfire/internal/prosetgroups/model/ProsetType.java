package com.raldefen.realfire.internal.prosetgroups.model;

/**
 * Kind of a proset: a profile (its PermissionSet has IsOwnedByProfile), a permission set or a
 * permission set license.
 */
public enum ProsetType {
	profile("Profile"), permset("Permission Set"), permset_license("Permission Set License");

	private final String label;

	ProsetType(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public String getUILabel() {
		return label;
	}

	public boolean isProfile() {
		return this == profile;
	}

	public boolean isPermset() {
		return this == permset;
	}
}
