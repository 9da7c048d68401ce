/*
 * Holds one tab setting for one proset: its id, tab name, default-on flag, deleted marker and a
 * list of error messages, plus the connection it belongs to. Setters return this so calls can be
 * chained. deepClone copies the object through JsonMapper and then sets the connection on the
 * clone explicitly, since that field is transient. Errors are kept in a mutable list, and
 * isErrored reports whether that list holds any entries.
 */
package com.raldefen.realfire.internal.compareprosets.tabs.model;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.realfire.internal.connection.SalesforceConnection;

import java.util.ArrayList;
import java.util.List;

public class TabAssignment {

	private transient SalesforceConnection connection;

	private String id;
	private String prosetId;
	private String tabName;
	private boolean deleted;
	private boolean defaultOn;

	/**
	 * Starts empty, so isErrored is false until a message is added.
	 */
	private List<String> errors = new ArrayList<>();

	public TabAssignment() {
	}

	/**
	 * Leaves id null and delegates to the full constructor.
	 */
	public TabAssignment(String tabName, String prosetId, boolean defaultOn) {
		this(null, tabName, prosetId, defaultOn);
	}

	/**
	 * Takes tabName before prosetId, unlike the three-argument order of its callers' fields, so
	 * arguments must be passed in this order.
	 */
	public TabAssignment(String id, String tabName, String prosetId, boolean defaultOn) {
		this.id = id;
		this.prosetId = prosetId;
		this.tabName = tabName;
		this.defaultOn = defaultOn;
	}

	public String getProsetId() {
		return prosetId;
	}

	/**
	 * The parameter is named assigneeId but it is stored as the proset id.
	 */
	public TabAssignment setProsetId(String assigneeId) {
		this.prosetId = assigneeId;
		return this;
	}

	public String getTabName() {
		return tabName;
	}

	public TabAssignment setTabName(String tabName) {
		this.tabName = tabName;
		return this;
	}

	public String getId() {
		return id;
	}

	public TabAssignment setId(String id) {
		this.id = id;
		return this;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public TabAssignment setDeleted(boolean deleted) {
		this.deleted = deleted;
		return this;
	}

	public List<String> getErrors() {
		return errors;
	}

	public TabAssignment setErrors(List<String> errors) {
		this.errors = errors;
		return this;
	}

	public boolean isErrored() {
		return !this.errors.isEmpty();
	}

	/**
	 * Empties the existing list in place, so a list passed earlier to setErrors is emptied as
	 * well.
	 */
	public void clearErrors() {
		this.errors.clear();
	}

	public SalesforceConnection getConnection() {
		return connection;
	}

	public TabAssignment setConnection(SalesforceConnection connection) {
		this.connection = connection;
		return this;
	}

	/**
	 * The connection is set on the clone by reference, so the clone and the original share one
	 * connection object.
	 */
	public TabAssignment deepClone() {
		TabAssignment clone = JsonMapper.INSTANCE.deepClone(this);
		clone.setConnection(this.connection);
		return clone;
	}

	public boolean isDefaultOn() {
		return defaultOn;
	}

	public TabAssignment setDefaultOn(boolean defaultOn) {
		this.defaultOn = defaultOn;
		return this;
	}
}
