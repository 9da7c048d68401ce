/*
 * Editor input that carries an object, an optional field, a target tab and a sub-value into
 * ObjectEditor. Equality and hashing use only the connection id and object name captured at
 * construction, so two inputs for the same object on the same connection are equal whatever their
 * field, tab or sub-value. The setters return this so that calls can be chained.
 */
package com.raldefen.realfire.ui.editor.objecteditor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.ui.editor.ConnectionProvider;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

public class ObjectEditorInput implements ConnectionProvider, IEditorInput {
	private SobjectDetails object = null;
	private SobjectField field = null;
	/**
	 * Starts as fields, and setTab turns a null argument back into fields, so getTab never returns
	 * null.
	 */
	private ObjectEditorTab tab = ObjectEditorTab.fields;
	private String connId;
	private String sobjName;
	private Object subValue;

	public ObjectEditorInput(SobjectDetails object) {
		this(object, null);
	}

	/**
	 * The object must be non-null; its connection id and name are copied once here for equals and
	 * hashCode.
	 */
	public ObjectEditorInput(SobjectDetails object, SobjectField field) {
		this.object = object;
		this.field = field;
		connId = object.getConnection().getId();
		sobjName = object.getName();
	}

	public SobjectField getField() {
		return field;
	}

	public ObjectEditorInput setField(SobjectField field) {
		this.field = field;
		return this;
	}

	public SobjectDetails getObject() {
		return object;
	}

	@Override
	public Object getAdapter(Class adapter) {
		return null;
	}

	@Override
	public boolean exists() {
		// Together with the null persistable below, this means the input is not saved for
		// restoring in a later session.
		return false;
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	@Override
	public String getName() {
		return object.getLabel();
	}

	@Override
	public IPersistableElement getPersistable() {
		return null;
	}

	@Override
	public String getToolTipText() {
		return object.getUILabel() + " (" + object.getConnection().getName() + ")";
	}

	@Override
	public int hashCode() {
		// Combines the same two fields that equals compares, so equal inputs always give the same
		// hash.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((connId == null) ? 0 : connId.hashCode());
		result = prime * result + ((sobjName == null) ? 0 : sobjName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ObjectEditorInput other = (ObjectEditorInput) obj;
		if (connId == null) {
			if (other.connId != null)
				return false;
		} else if (!connId.equals(other.connId))
			return false;
		if (sobjName == null) {
			if (other.sobjName != null)
				return false;
		} else if (!sobjName.equals(other.sobjName))
			return false;
		return true;
	}

	@Override
	public SalesforceConnection getConnection() {
		return object.getConnection();
	}

	public ObjectEditorTab getTab() {
		return tab;
	}

	public ObjectEditorInput setTab(ObjectEditorTab tab) {
		// A null tab is stored as fields.
		this.tab = Dtils.firstNotNull(tab, ObjectEditorTab.fields);
		return this;
	}

	public Object getSubValue() {
		return subValue;
	}

	public ObjectEditorInput setSubValue(Object subValue) {
		this.subValue = subValue;
		return this;
	}

}
