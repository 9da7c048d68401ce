/*
 * Records one profile's or permset's permission state on one field. It holds the value as fetched
 * (initialValue), the current edited value (enabled) and any save errors. Setters return this so
 * calls can be chained. isUpdated reports whether the two values differ.
 */
package com.raldefen.realfire.internal.compareprosets.permissions.model;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.prosetgroups.model.ProsetType;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the field permission assignment state on particular field for a Profile or Permset.
 *
 */
public class PermissionsAssignment {
	/**
	 * Transient, so Java serialization leaves the connection out.
	 */
	private transient SalesforceConnection connection;
	private String prosetId;
	private ProsetType prosetType;
	private String field;
	/**
	 * Baseline for isUpdated. It is false until setInitialValue is called.
	 */
	private boolean initialValue;
	
	// current value
	private boolean enabled;
	/**
	 * Starts empty. setErrors installs the caller's list itself, so clearErrors then empties that
	 * same list, and passing null makes isErrored throw.
	 */
	private List<String> errors = new ArrayList<>();
	public PermissionsAssignment() {
		super();
	}
	/**
	 * Leaves initialValue false, so an assignment built with enabled true counts as updated until
	 * setInitialValue(true) is called.
	 */
	public PermissionsAssignment(ProsetType prosetType, String prosetId, String field, boolean enabled) {
		super();
		this.prosetType = prosetType;
		this.prosetId = prosetId;
		this.field = field;
		this.enabled = enabled;
	}
	public String getProsetId() {
		return prosetId;
	}
	public PermissionsAssignment setProsetId(String assigneeId) {
		this.prosetId = assigneeId;
		return this;
	}
	
	public List<String> getErrors() {
		return errors;
	}
	public PermissionsAssignment setErrors(List<String> errors) {
		this.errors = errors;
		return this;
	}
	public boolean isErrored() {
		return !errors.isEmpty();
	}
	public void clearErrors() {
		errors.clear();
	}
	public String getField() {
		return field;
	}
	public PermissionsAssignment setField(String permission) {
		this.field = permission;
		return this;
	}
	public boolean isEnabled() {
		return enabled;
	}
	public PermissionsAssignment setEnabled(boolean enabled) {
		this.enabled = enabled;
		return this;
	}
	public boolean isInitialValue() {
		return initialValue;
	}
	public PermissionsAssignment setInitialValue(boolean initialValue) {
		this.initialValue = initialValue;
		return this;
	}
	public boolean isUpdated() {
		// XOR is true only when the values differ. For example, enabled true with initial false
		// gives true, and true with true gives false.
		return this.enabled ^ initialValue;
	}
	public ProsetType getProsetType() {
		return prosetType;
	}
	public SalesforceConnection getConnection() {
		return connection;
	}
	public PermissionsAssignment setConnection(SalesforceConnection connection) {
		this.connection = connection;
		return this;
	}
}
