package com.raldefen.realfire.internal.usersmgmt.model;

import com.raldefen.common.core.utils.Dtils;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * One Apex class, VF page, custom permission... that SetupEntityAccess rows grant.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SetupEntity {
	private String id;
	private String name;
	private String label;
	private String namespace;
	private SetupEntityType type;

	/**
	 * The name with its namespace prefix, e.g. "ns__MyClass".
	 */
	public String getFullName() {
		return Dtils.isBlank(namespace) ? name : namespace + "__" + name;
	}

	/**
	 * Types without a label field are labelled by their full name.
	 */
	public String getLabel() {
		return Dtils.isBlank(label) ? getFullName() : label;
	}

	public String getUILabel() {
		return Dtils.isBlank(label) ? getFullName() : label + " (" + getFullName() + ")";
	}
}
