package com.raldefen.realfire.internal.manageprosets.model;

/**
 * One row of access: which profile/permset (name, type) has what access to a resource.
 */
public class ProsetAccess {
	public String accesId;
	public String name;
	public String type;
	public String resourceType;
	public String resourceName;
	public String parent;
	public String access;
}
