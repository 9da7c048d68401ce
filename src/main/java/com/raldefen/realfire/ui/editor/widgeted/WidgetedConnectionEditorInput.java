/*
 * Base editor input tied to a Salesforce connection and a type label. equals and hashCode use the
 * connection id captured at construction plus getUniqueId, which defaults to the type, so
 * subclasses can narrow identity by overriding it. The display name joins the type and the
 * connection name.
 */
package com.raldefen.realfire.ui.editor.widgeted;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.ConnectionProvider;

import org.eclipse.swt.graphics.Image;

public abstract class WidgetedConnectionEditorInput extends WidgetedEditorInput implements ConnectionProvider {

	protected SalesforceConnection conn;
	private String connId;
	private String type;
	
	public WidgetedConnectionEditorInput(SalesforceConnection conn, String type) {
		this.conn = conn;
		this.type = type;
		// Copied once, so equality does not follow later changes to conn; a null connection gives
		// a null id.
		this.connId = conn == null ? null : conn.getId();
	}
	
	@Override
	public Image getImage() {
		return UIResources.getImage(getImageName());
	}
	
	/**
	 * Returns null here; subclasses override it to supply the name that getImage looks up.
	 */
	public String getImageName() {
		return null;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((connId == null) ? 0 : connId.hashCode());
		result = prime * result + ((getUniqueId() == null) ? 0 : getUniqueId().hashCode());
		return result;
	}

	protected String getUniqueId() {
		return type;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Needs an exact class match, so different subclasses never compare equal even with the
		// same id and type.
		if (getClass() != obj.getClass())
			return false;
		WidgetedConnectionEditorInput other = (WidgetedConnectionEditorInput) obj;
		if (connId == null) {
			if (other.connId != null)
				return false;
		} else if (!connId.equals(other.connId))
			return false;
		if (getUniqueId() == null) {
			if (other.getUniqueId() != null)
				return false;
		} else if (!getUniqueId().equals(other.getUniqueId()))
			return false;
		return true;
	}

	@Override
	public String getName() {
		// E.g. type Limits with a connection named Prod gives "Limits - Prod"; with no connection
		// it gives just "Limits".
		return conn == null ? type : type + " - " + conn.getName();
	}

	@Override
	public String getToolTipText() {
		return null;
	}

	@Override
	public SalesforceConnection getConnection() {
		return conn;
	}

}
