package com.raldefen.realfire.ui.model;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.model.ComponentType;

/**
 * One component of a connection's component group, named by its full name.
 */
public abstract class Component extends RemoteDetailsObject {

	private ComponentGroup group;
	private final String fullName;

	protected Component(ComponentGroup group, String fullName) {
		this.group = group;
		this.fullName = fullName;
	}

	public void setGroup(ComponentGroup group) {
		this.group = group;
	}

	public String getFullName() {
		return fullName;
	}

	/**
	 * Unique within its group, so the full name serves.
	 */
	public String getId() {
		return fullName;
	}

	public String getLabel() {
		return fullName;
	}

	public ComponentType getType() {
		return group.getType();
	}

	public SalesforceConnection getConnection() {
		return group.getConnection();
	}

	@Override
	public String toString() {
		return getType() + " " + fullName;
	}
}
