package com.raldefen.realfire.internal.prosetgroups.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A PermissionSetGroup: its members are the permission sets whose assignments are fetched.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ProsetGroup {
	private String id;
	private String name;
}
