/*
 * Editor input for the user comparison. It keeps the starting users the caller passed in and gives
 * that same list to the panel it builds as its widget, under the title "Compare Users" and the
 * users icon.
 */
package com.raldefen.realfire.internal.compareusers;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.UserRecord;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.widgeted.WidgetedConnectionEditorInput;

import java.util.List;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Editor input comparing the permissions of users, starting with the given users (may be null).
 */
public class CompareUsersWidgetModel extends WidgetedConnectionEditorInput {
	/**
	 * Stored exactly as given, so it may be null; createWidget hands it to the panel unchanged on
	 * every call.
	 */
	private List<UserRecord> users;

	public CompareUsersWidgetModel(SalesforceConnection conn, List<UserRecord> users) {
		super(conn, "Compare Users");
		this.users = users;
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
	public Control createWidget(Composite parent) {
		return new CompareUsersPanel(parent, users);
	}
}
