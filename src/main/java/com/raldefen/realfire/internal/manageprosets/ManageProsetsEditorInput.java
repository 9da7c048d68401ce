/*
 * Editor input for managing a connection's Profiles and Permsets: it names the editor "Manage
 * Profiles/Permsets", supplies its icon and a null tooltip, and builds a ManageProsetsWidget over
 * the inherited connection when the editor asks for its content.
 */
package com.raldefen.realfire.internal.manageprosets;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.widgeted.WidgetedConnectionEditorInput;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ManageProsetsEditorInput extends WidgetedConnectionEditorInput {

	public ManageProsetsEditorInput(SalesforceConnection conn) {
		super(conn, "Manage Profiles/Permsets");
	}

	@Override
	public Image getImage() {
		return UIResources.getImage("deadlock_view.gif");
	}

	@Override
	public String getToolTipText() {
		return null;
	}

	@Override
	public Control createWidget(Composite parent) {
		return new ManageProsetsWidget(parent, conn);
	}

}
