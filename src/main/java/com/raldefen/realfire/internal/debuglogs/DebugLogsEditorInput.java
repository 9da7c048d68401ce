/*
 * Editor input titled "Debug Logs" for one connection; its widget is a DebugLogsView built on the
 * given composite with that connection.
 */
package com.raldefen.realfire.internal.debuglogs;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.widgeted.WidgetedConnectionEditorInput;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class DebugLogsEditorInput extends WidgetedConnectionEditorInput {

	public DebugLogsEditorInput(SalesforceConnection conn) {
		super(conn, "Debug Logs");
	}

	@Override
	public Image getImage() {
		// The string holds a light and a dark icon path separated by a semicolon, which
		// UIResources resolves.
		return UIResources.getImage("icons2/startDebugger.png;icons2/startDebugger_dark.png");
	}

	@Override
	public Control createWidget(Composite comp) {
		return new DebugLogsView(comp, conn);
	}
}
