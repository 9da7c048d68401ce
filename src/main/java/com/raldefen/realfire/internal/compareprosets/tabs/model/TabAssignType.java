package com.raldefen.realfire.internal.compareprosets.tabs.model;

/**
 * A tab's visibility for a profile/permset: PermissionSetTabSetting Visibility, or no setting.
 */
public enum TabAssignType {
	DefaultOn, DefaultOff, Unassigned;

	public boolean isDefaultOn() {
		return this == DefaultOn;
	}
}
