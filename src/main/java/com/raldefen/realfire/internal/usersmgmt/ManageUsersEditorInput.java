/*
 * Editor input for the Manage Users screen of one connection. The superclass receives the
 * connection and the title, getImage supplies the users icon, and createWidget builds a
 * ManageUsersWidget on the inherited conn field when the editor needs its content.
 */
package com.raldefen.realfire.internal.usersmgmt;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.widgeted.WidgetedConnectionEditorInput;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ManageUsersEditorInput extends WidgetedConnectionEditorInput {
	
	public ManageUsersEditorInput(SalesforceConnection connection) {
		super(connection, "Manage Users");
	}

	@Override
	public Image getImage() {
		return UIResources.getImage("users.png");
	}
	
	@Override
	public String getToolTipText() {
		return null;
	}

	@Override
	public Control createWidget(Composite comp) {
		return new ManageUsersWidget(comp, conn);
	}

}
