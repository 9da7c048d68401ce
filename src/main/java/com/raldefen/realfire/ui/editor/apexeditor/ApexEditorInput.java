/*
 * A script file's editor input carrying the connection the script runs against; the connection can
 * be changed while the editor stays open.
 */
package com.raldefen.realfire.ui.editor.apexeditor;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.ui.editor.ConnectionProvider;
import com.raldefen.realfire.ui.handler.NewApexEditorHandler;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.ui.ide.FileStoreEditorInput;

/**
 * Editor input for an Apex script file that also carries the connection to run it against.
 */
public class ApexEditorInput extends FileStoreEditorInput implements ConnectionProvider {

	private SalesforceConnection connection;

	public ApexEditorInput(SalesforceConnection connection, String script) {
		// Writes the script text into a new file store from NewApexEditorHandler and opens that
		// store.
		this(connection, NewApexEditorHandler.createNewFileStore(script, false));
	}

	public ApexEditorInput(SalesforceConnection connection, IFileStore input) {
		super(input);
		this.connection = connection;
	}

	@Override
	public SalesforceConnection getConnection() {
		return connection;
	}

	/**
	 * Identity stays that of the file store, so changing the connection does not make the input a
	 * different one.
	 */
	public void setConnection(SalesforceConnection connection) {
		this.connection = connection;
	}
}
