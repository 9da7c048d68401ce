/*
 * Connection editor input. equals and hashCode use only the connection, so asking for another tab
 * on the same connection matches the open editor rather than making a second one.
 */
package com.raldefen.realfire.ui.editor;

import com.raldefen.realfire.internal.connection.SalesforceConnection;

import java.util.Objects;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

/**
 * Input of the connection editor: one per connection, whatever tab it asks for.
 */
public class ConnectionEditorInput implements IEditorInput, ConnectionProvider {

	private SalesforceConnection connection;
	private ConnectionTab tab;

	public ConnectionEditorInput(SalesforceConnection connection, ConnectionTab tab) {
		this.connection = connection;
		this.tab = tab;
	}

	@Override
	public SalesforceConnection getConnection() {
		return connection;
	}

	public ConnectionTab getTab() {
		return tab;
	}

	@Override
	public String getName() {
		return connection.getName();
	}

	@Override
	public String getToolTipText() {
		return "Connection " + connection.getName();
	}

	/**
	 * With exists false and no persistable, the input is not kept in the recent-editor list or
	 * restored at the next start.
	 */
	@Override
	public boolean exists() {
		return false;
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	@Override
	public IPersistableElement getPersistable() {
		return null;
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		return null;
	}

	/**
	 * Hashes the connection alone, consistent with equals, which ignores the tab.
	 */
	@Override
	public int hashCode() {
		return Objects.hashCode(connection);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ConnectionEditorInput && Objects.equals(connection, ((ConnectionEditorInput) obj).connection);
	}
}
