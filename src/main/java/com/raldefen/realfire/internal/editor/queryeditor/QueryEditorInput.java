/*
 * Editor input for a query editor that pairs a file store holding the query text with the
 * Salesforce connection the query runs against. The string-based constructors first write the
 * query into a new file store and then delegate to the store constructor, which resolves the
 * connection and the local file. Equality and hashing add that file to the file-store identity, so
 * two inputs match only when their local files match as well.
 */
package com.raldefen.realfire.internal.editor.queryeditor;

import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.ConnectionProvider;
import com.raldefen.realfire.ui.handler.NewQueryEditorHandler;

import java.io.File;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.ide.FileStoreEditorInput;

public class QueryEditorInput extends FileStoreEditorInput implements ConnectionProvider {

	private boolean fromQuery = false;
	private SalesforceConnection connection;
	private File file;

	public QueryEditorInput(SalesforceConnection connection, String query) {
		this(connection, query, false, false);
	}

	public QueryEditorInput(SalesforceConnection connection, String query, boolean fromQuery,
			boolean readOnly) {
		this(connection, NewQueryEditorHandler.createNewFileStore(query, readOnly));
		this.fromQuery = fromQuery;
	}

	public QueryEditorInput(SalesforceConnection connection, IFileStore input) {
		super(input);
		this.connection = connection;
		// A null connection is replaced by whichever connection is active when the input is
		// created; later changes of the active connection do not affect this input.
		if (this.connection == null)
			this.connection = ConnectionService.INSTANCE.getActiveConnection();
		// Computed after super(input) so the store is already set; equals and hashCode depend on
		// this value.
		file = Utils.toFileFromStoreInput(this);
	}

	@Override
	public SalesforceConnection getConnection() {
		return this.connection;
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
		result = prime * result + ((file == null) ? 0 : file.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		QueryEditorInput other = (QueryEditorInput) obj;
		if (file == null) {
			if (other.file != null)
				return false;
		} else if (!file.equals(other.file))
			return false;
		return true;
	}
}
