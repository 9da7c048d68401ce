/*
 * Editor input for a SOQL script backed by a file store, carrying the Salesforce connection the
 * script runs against. The query constructors write the query to a new file store, then chain to
 * the store constructor. That constructor resolves the connection and the local File that equals
 * and hashCode use.
 */
package com.raldefen.realfire.internal.editor.queryeditor;

import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.ConnectionProvider;
import com.raldefen.realfire.ui.handler.NewQueryEditorHandler;

import java.io.File;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.ide.FileStoreEditorInput;

public class SoqlScriptEditorInput extends FileStoreEditorInput implements ConnectionProvider {

	private boolean newQuery = false;
	private SalesforceConnection connection;
	private File scriptFile;

	public SoqlScriptEditorInput(SalesforceConnection connection, String query) {
		this(connection, query, false);
	}

	public SoqlScriptEditorInput(SalesforceConnection connection, String query, boolean isNewQuery) {
		this(connection, NewQueryEditorHandler.createNewFileStore(query, false));
		// Set after the chained constructor returns, because this() must be the first statement.
		newQuery = isNewQuery;
	}

	public SoqlScriptEditorInput(SalesforceConnection connection, IFileStore fileStore) {
		super(fileStore);

		this.connection = connection;
		// A null connection falls back to whichever connection is active at creation time.
		if (this.connection == null) {
			this.connection = ConnectionService.INSTANCE.getActiveConnection();
		}

		// Computed once from this input, after the superclass already holds the store.
		scriptFile = Utils.toFileFromStoreInput(this);
	}

	public SalesforceConnection getConnection() {
		return connection;
	}

	public void setConnection(SalesforceConnection connection) {
		this.connection = connection;
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return UIResources.getImageDescriptor("soql_script.png");
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Mixes the parent hash with the file's as 31 * parentHash + fileHash, using 0 for a null
		// file. These are the same fields equals compares.
		result = prime * result + ((scriptFile == null) ? 0 : scriptFile.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		// Requires an exact class match, so a subclass instance never equals this one, even with
		// the same store.
		if (getClass() != obj.getClass())
			return false;
		SoqlScriptEditorInput other = (SoqlScriptEditorInput) obj;
		if (scriptFile == null) {
			if (other.scriptFile != null)
				return false;
		} else if (!scriptFile.equals(other.scriptFile))
			return false;
		return true;
	}
}
