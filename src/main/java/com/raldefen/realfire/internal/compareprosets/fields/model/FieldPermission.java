/*
 * Holds one field-level access entry for a profile or permission set: the field name, the owning
 * set's id, read and edit flags, and any save errors. The flags combine into a single access code
 * and a no-access test. The connection is kept outside the JSON-copied state and is reattached
 * when the object is deep-cloned.
 */
package com.raldefen.realfire.internal.compareprosets.fields.model;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.realfire.internal.connection.SalesforceConnection;

import java.util.ArrayList;
import java.util.List;

public class FieldPermission {
	private transient SalesforceConnection connection;

	private String id;

	private String field;

	private String permsetId;

	private boolean read;

	private boolean edit;

	/**
	 * Starts empty, so isErrored is false until a message is added; setErrors must not be given
	 * null, since isErrored and clearErrors call the list directly.
	 */
	private List<String> errors = new ArrayList<String>();

	public String getId() {
		return id;
	}

	public FieldPermission setId(String id) {
		this.id = id;
		return this;
	}

	public String getPermsetId() {
		return permsetId;
	}

	public FieldPermission setPermsetId(String permsetId) {
		this.permsetId = permsetId;
		return this;
	}

	public boolean isRead() {
		return read;
	}

	public FieldPermission setRead(boolean readAccess) {
		this.read = readAccess;
		return this;
	}

	public boolean isEdit() {
		return edit;
	}

	public FieldPermission setEdit(boolean edit) {
		this.edit = edit;
		return this;
	}

	public List<String> getErrors() {
		return errors;
	}

	/**
	 * Stores the caller's list itself, so clearErrors later empties that same list.
	 */
	public FieldPermission setErrors(List<String> errors) {
		this.errors = errors;
		return this;
	}

	public void clearErrors() {
		this.errors.clear();
	}

	public boolean isNoAccess() {
		return !read && !edit;
	}

	/**
	 * Edit wins over read, so edit=true with read=false still gives "U"; read only gives "R";
	 * neither gives "".
	 */
	public String getAccessCode() {
		return edit ? "U" : read ? "R" : "";
	}

	public boolean isErrored() {
		return !errors.isEmpty();
	}

	public SalesforceConnection getConnection() {
		return connection;
	}

	public FieldPermission setConnection(SalesforceConnection connection) {
		this.connection = connection;
		return this;
	}

	public FieldPermission deepClone() {
		FieldPermission clone = (FieldPermission) JsonMapper.INSTANCE.deepClone(this);
		// the connection is transient, so it is carried over by hand
		clone.setConnection(connection);
		return clone;
	}

	public String getField() {
		return field;
	}

	public FieldPermission setField(String field) {
		this.field = field;
		return this;
	}

	/**
	 * For example, field "Account.Name" with read only prints "FieldPermission [Account.Name R]".
	 */
	@Override
	public String toString() {
		return new StringBuilder("FieldPermission [").append(field).append(" ")
				.append(getAccessCode()).append("]").toString();
	}

}
