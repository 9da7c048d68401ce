/*
 * Opens a new Apex editor after a license check, on an ApexEditorInput passed as event data or
 * else on a new workspace file bound to the connection selected in the workbench. A connection
 * given to the constructor overrides both. An editor files update event is published after the
 * editor opens, and createNewFileStore builds the file, optionally asking for its name.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.common.core.exception.UserCanceledException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.event.EventService;
import com.raldefen.realfire.internal.event.EventType;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;
import com.raldefen.realfire.ui.editor.apexeditor.ApexEditorInput;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.internal.filesystem.local.LocalFile;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;

public class NewApexEditorHandler extends RfeHandler {
	private static AtomicInteger counter = new AtomicInteger();

	private SalesforceConnection conn;
	/**
	 * When true, the user is asked for a file name before the new file is created.
	 */
	private boolean promptForName;
	
	public NewApexEditorHandler() {
		this(null, false);
	}
	
	public NewApexEditorHandler(SalesforceConnection conn, boolean promptForName) {
		this.conn = conn;
		this.promptForName = promptForName;
	}
	
	@Override
	public void execute(RfeExecutionEvent event) {
		LicenseFeatures.INSTANCE.requireLicense();
		
		// The query and REST explorer kinds are reopened before the Apex kind, which is reopened
		// last.
		Utils.reopenEditor("com.raldefen.realfire.ui.editor.queryeditor.QueryEditor");
		Utils.reopenEditor("com.raldefen.realfire.ui.editor.restexp.RestExplorer");
		Utils.reopenEditor("com.raldefen.ui.editor.apexeditor.ApexEditor");
		
		Object data = event == null ? null:event.getEventData();
		ApexEditorInput apexInput = data instanceof ApexEditorInput ? (ApexEditorInput)data:null;
		if(apexInput==null) {
			SalesforceConnection conn = null;
			
			// use the connection selected in the workbench, if any
			ISelection obj = Utils.getSelectionService2().getSelection();
			if(obj instanceof IStructuredSelection) {
				Object selected = ((IStructuredSelection)obj).getFirstElement();
				if(selected instanceof SalesforceConnection) {
					conn = (SalesforceConnection)selected;
				}
			}
	
			apexInput = new ApexEditorInput(null, createNewFileStore(null, promptForName));
			apexInput.setConnection(conn);
		}

		// Overrides any connection from the event input or the selection; the no-argument
		// constructor leaves this null, so the selection's connection stays.
		if(this.conn != null) {
			apexInput.setConnection(this.conn);
		}
		
		Utils.openEditor2("com.raldefen.ui.editor.apexeditor.ApexEditor", apexInput);
		
		EventService.INSTANCE.publish(EventType.EditorFiles_Updated);
	}

	public static IFileStore createNewFileStore(String contents, boolean promptForName) {
		String fileName = null;
		if(promptForName) {
			fileName = Utils.promptInput("Enter File Name", "Enter name of the file. You can cancel this dialog or leave it blank for default name.");
			// A null answer aborts the command with UserCanceledException; a blank one falls
			// through to the default name.
			if(fileName==null) throw new UserCanceledException();
		}
		
		// firstNotBlank picks the typed name or, when it is null or blank, realfire-apex; for
		// example a blank entry gives base name realfire-apex with extension apex.
		return new LocalFile(new File(WorkspaceManager.instance.createUniqueFile(Dtils.firstNotBlank(new String[]{fileName, "realfire-apex"}), null, "apex", contents)));
	}
}
