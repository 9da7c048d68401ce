/*
 * Opens a new query editor after a license check, on a QueryEditorInput passed as event data or
 * else on a new sfsql workspace file bound to the selected connection. A connection passed to the
 * constructor overrides both. The selection is captured before the editor kinds are reopened, and
 * an editor files update event follows the open. createNewFileStore creates the file, optionally
 * asking for its name.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.common.core.exception.UserCanceledException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.editor.queryeditor.QueryEditorInput;
import com.raldefen.realfire.internal.event.EventService;
import com.raldefen.realfire.internal.event.EventType;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerConnection;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

import java.io.File;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.internal.filesystem.local.LocalFile;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;

public class NewQueryEditorHandler extends RfeHandler {

	private SalesforceConnection conn;
	private boolean promptForName;
	
	public NewQueryEditorHandler() {
		this(null, false);
	}
	
	public NewQueryEditorHandler(SalesforceConnection conn, boolean promptForName) {
		this.conn = conn;
		this.promptForName = promptForName;
	}

	@Override
	public void execute(RfeExecutionEvent event) throws Exception {
		LicenseFeatures.INSTANCE.requireLicense();
		
		// read before editors are reopened, which moves the selection to the last one's text
		ISelection selection = Utils.getSelectionService2().getSelection();
		// The REST explorer and Apex kinds are reopened before the query kind, which is reopened
		// last.
		Utils.reopenEditor("com.raldefen.realfire.ui.editor.restexp.RestExplorer");
		Utils.reopenEditor("com.raldefen.ui.editor.apexeditor.ApexEditor");
		Utils.reopenEditor("com.raldefen.realfire.ui.editor.queryeditor.QueryEditor");
		
		Object data = event == null ? null:event.getEventData();
		QueryEditorInput queryInput = data instanceof QueryEditorInput ? (QueryEditorInput)data:null;
		if(queryInput==null) {
			// use the connection selected in the workbench, if any
			SalesforceConnection conn = selectedConnection(selection);
			
			queryInput = new QueryEditorInput(null, createNewFileStore(null, promptForName));
			queryInput.setConnection(conn);
		}

		// Takes priority over any connection from the event input or the selection; null when
		// built with the no-argument constructor.
		if(this.conn != null) {
			queryInput.setConnection(this.conn);
		}
		
		Utils.getActivePage2().openEditor(queryInput, "com.raldefen.realfire.ui.editor.queryeditor.QueryEditor");
		
		EventService.INSTANCE.publish(EventType.EditorFiles_Updated);
	}

	/**
	 * The connection selected in the workbench, or in the Explorer as its connection node; only the
	 * first selected element is checked.
	 */
	static SalesforceConnection selectedConnection(ISelection obj) {
		// A selection that is not structured, or an empty one whose first element is null, yields
		// null.
		if(obj instanceof IStructuredSelection) {
			Object selected = ((IStructuredSelection)obj).getFirstElement();
			if(selected instanceof SalesforceConnection) {
				return (SalesforceConnection)selected;
			}
			if(selected instanceof ExplorerConnection) {
				// An Explorer connection node is unwrapped to the SalesforceConnection it holds;
				// any other element type gives null.
				return ((ExplorerConnection)selected).getConnection();
			}
		}
		return null;
	}

	public static IFileStore createNewFileStore(String contents, boolean promptForName) {
		String fileName = null;
		if(promptForName) {
			fileName = Utils.promptInput("Enter File Name", "Enter name of the file. You can cancel this dialog or leave it blank for default name.");
			// Null from the prompt aborts with UserCanceledException; a blank name falls back to
			// the default below.
			if(fileName==null) throw new UserCanceledException();
		}
		
		// For example, entering sales gives base name sales, while a blank entry or no prompt
		// gives realfire-query; the extension is always sfsql.
		return new LocalFile(new File(WorkspaceManager.instance.createUniqueFile(Dtils.firstNotBlank(new String[]{fileName, "realfire-query"}), null, "sfsql", contents)));
	}

}
