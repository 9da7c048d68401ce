/*
 * Holds the access flags that one permset ID grants on one object, along with any errors reported
 * for it and the connection it came from. Setters return this so calls can be chained. The flags
 * feed a short access code, an export string and the no-access check.
 */
package com.raldefen.realfire.internal.compareprosets.objects.model;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.SalesforceConnection;

import java.util.ArrayList;
import java.util.List;

public class ObjectPermission {
	private String object;
	private String id;
	// Profile ID or PermissionSet ID
	private String permsetId;
	
	private boolean create, read, edit, delete;
    private boolean viewAll, modifyAll;
    private List<String> errors = new ArrayList<>();
    
    /**
     * deepClone copies this field onto the clone by hand after the JSON copy, so the clone shares
     * the same connection object.
     */
    private transient SalesforceConnection connection;

	public String getId() {
		return id;
	}

	public ObjectPermission setId(String id) {
		if(id != null && id.contains("-")) {
		}

		this.id = id;
		return this;
	}

	public String getObject() {
		return object;
	}
	public ObjectPermission setObject(String object) {
		this.object = object;
		return this;
	}
	public String getPermsetId() {
		return permsetId;
	}
	public ObjectPermission setPermsetId(String permId) {
		this.permsetId = permId;
		return this;
	}
	public boolean isRead() {
		return read;
	}
	public ObjectPermission setRead(boolean read) {
		this.read = read;
		return this;
	}
	public boolean isCreate() {
		return create;
	}
	public ObjectPermission setCreate(boolean create) {
		this.create = create;
		return this;
	}
	public boolean isEdit() {
		return edit;
	}
	public ObjectPermission setEdit(boolean edit) {
		this.edit = edit;
		return this;
	}
	public boolean isDelete() {
		return delete;
	}
	public ObjectPermission setDelete(boolean delete) {
		this.delete = delete;
		return this;
	}
	
	public boolean isModifyAll() {
		return modifyAll;
	}

	public ObjectPermission setModifyAll(boolean modifyAllRecords) {
		this.modifyAll = modifyAllRecords;
		return this;
	}

	public boolean isViewAll() {
		return viewAll;
	}

	public ObjectPermission setViewAll(boolean viewAllRecords) {
		this.viewAll = viewAllRecords;
		return this;
	}
	
	public List<String> getErrors() {
		return errors;
	}

	/**
	 * Replaces the list reference, so a later clearErrors empties the list passed in here, in
	 * place.
	 */
	public ObjectPermission setErrors(List<String> errors) {
		this.errors = errors;
		return this;
	}

	public void clearErrors() {
		this.errors.clear();
	}

	/**
	 * True only when none of the six flags is set; for example, a permission with only viewAll set
	 * is not no-access.
	 */
	public boolean isNoAccess() {
		return (! (create || read || edit || delete || viewAll || modifyAll));
	}
	
	/**
	 * Letters always come in the fixed order C, R, U, D, V, M. For example, read plus edit gives
	 * "RU", and no flags gives an empty string.
	 */
	public String getAccessCode() {
		return (create ? "C" : "") +
				(read ? "R" : "") +
				(edit ? "U" : "") +
				(delete ? "D" : "") +
				(viewAll ? "V" : "") +
				(modifyAll ? "M" : "");
	}
	
	/**
	 * Uses the same fixed order as getAccessCode but with full words, so read plus viewAll builds
	 * the list Read, View All before Dtils.toSpacedCsv joins it.
	 */
	public String getAccessExportString() {
		List<String> strings = new ArrayList<>();
		if(isCreate()) {
			strings.add("Create");
		}
		if(isRead()) {
			strings.add("Read");
		}
		if(isEdit()) {
			strings.add("Update");
		}
		if(isDelete()) {
			strings.add("Delete");
		}
		if(isViewAll()) {
			strings.add("View All");
		}
		if(isModifyAll()) {
			strings.add("Modify All");
		}
		return Dtils.toSpacedCsv(strings);
	}

	/**
	 * True once any error string is present, whether it came from setErrors or was added to the
	 * list returned by getErrors.
	 */
	public boolean isErrored() {
		return ! errors.isEmpty();
	}

	public SalesforceConnection getConnection() {
		return connection;
	}

	public ObjectPermission setConnection(SalesforceConnection connection) {
		this.connection = connection;
		return this;
	}
	
	public ObjectPermission deepClone() {
		ObjectPermission cloned = (ObjectPermission) JsonMapper.INSTANCE.deepClone(this);
		cloned.setConnection(connection);
		return cloned;
	}

	@Override
	public String toString() {
		// For example, an object named Account with create and read set prints as ObjectPermission
		// [Account CR].
		return "ObjectPermission [" + object + " " + getAccessCode() + "]";
	}


}
