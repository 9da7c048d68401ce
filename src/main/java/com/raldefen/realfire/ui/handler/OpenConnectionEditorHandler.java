/*
 * Opens the connection editor for a connection on a chosen tab, or brings an already open one to
 * the front and switches it to that tab. Both values come from an RfeCommandParams carried as the
 * data of the SWT event that triggered the command.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.common.core.exception.SysEx;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.editor.ConnectionEditor;
import com.raldefen.realfire.ui.editor.ConnectionEditorInput;
import com.raldefen.realfire.ui.editor.ConnectionTab;

import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.handlers.HandlerUtil;

public class OpenConnectionEditorHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) {
		IWorkbenchPage activePage = HandlerUtil.getActiveWorkbenchWindow(event).getActivePage();
		
		// The trigger must be an SWT Event whose data is an RfeCommandParams holding connection
		// and tab; other types fail the casts.
		RfeCommandParams p = (RfeCommandParams)((Event)event.getTrigger()).data;
		ConnectionTab tab = (ConnectionTab)p.get("tab");
		ConnectionEditorInput connEditorInput = new ConnectionEditorInput((SalesforceConnection)p.get("connection"), tab);
		try {		
			// reuse an already open editor for this connection
			List parts = Utils.findEditorParts("com.raldefen.ui.editor.ConnectionEditor", connEditorInput);
			if(parts.isEmpty()) {
				activePage.openEditor(connEditorInput, "com.raldefen.ui.editor.ConnectionEditor");
			}
			else {
				ConnectionEditor editor = (ConnectionEditor)parts.get(0);
				activePage.activate(editor);
				editor.setTab(tab);
			}
		} catch (PartInitException e) {
			// A failure to open the editor is rethrown as whatever SysEx.handle returns.
			throw SysEx.handle(e);
		}
		return null;
	}

}
