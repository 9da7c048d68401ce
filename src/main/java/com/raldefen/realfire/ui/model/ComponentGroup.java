/*
 * Holds the components of one component type for a connection, plus a free-form attribute map.
 * setComponents copies the list and points each component back at this group. wireUpHierarchy sets
 * the connection and points the components at the group again, so their links are restored.
 * Details count as available once any list has been set, even an empty one.
 */
package com.raldefen.realfire.ui.model;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.model.ComponentType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The components of one type of a connection, with attributes that jobs attach to it.
 */
public class ComponentGroup extends RemoteDetailsObject {

	private final ComponentType type;
	private SalesforceConnection connection;
	private List<Component> components;
	private final Map<String, Object> attributes = new HashMap<>();

	public ComponentGroup(ComponentType type) {
		this.type = type;
	}

	public ComponentType getType() {
		return type;
	}

	public boolean isObjectsGroup() {
		return type == ComponentType.OBJECTS;
	}

	public SalesforceConnection getConnection() {
		return connection;
	}

	public List<Component> getComponents() {
		// Until setComponents runs, each call returns a new empty list, so adding to it never
		// changes the group.
		return components == null ? new ArrayList<>() : components;
	}

	public void setComponents(List<? extends Component> components) {
		// Copying keeps later changes to the caller's list out of the group.
		this.components = new ArrayList<>(components);
		this.components.forEach(c -> c.setGroup(this));
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	/**
	 * Ties the group to its connection and every component to the group.
	 */
	public void wireUpHierarchy(SalesforceConnection connection) {
		this.connection = connection;
		getComponents().forEach(c -> c.setGroup(this));
	}

	@Override
	public boolean isDetailsAvailable() {
		return components != null;
	}
}
