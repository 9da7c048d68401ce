/*
 * Editor input that, when its widget is built, fetches every UserRole row together with its parent
 * role's name. It does this through conn.queryAllRows under a progress dialog, then gives the
 * finished result and the query text to a SoqlResultView.
 */
package com.raldefen.realfire.internal.roles;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryState;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.view.soqlresult.SoqlResultView;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.widgeted.WidgetedConnectionEditorInput;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Editor input listing the roles of a connection with their parent roles, in a result grid.
 */
public class RolesWidgetModel extends WidgetedConnectionEditorInput {
	private static final String SOQL = "select Id, Name, DeveloperName, ParentRoleId, ParentRole.Name, "
			+ "RollupDescription, PortalType from UserRole order by Name";

	public RolesWidgetModel(SalesforceConnection conn) {
		super(conn, "Roles");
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
		SoqlResultView view = new SoqlResultView(parent, null, true);
		// The number of rows is not known in advance, so the progress runs without a total.
		SoqlQueryState qs = Utils.runWithProgressDialog("Getting Roles...", IProgressMonitor.UNKNOWN,
				monitor -> conn.queryAllRows(SOQL, monitor));
		view.setQueryState(conn, SOQL, qs);
		return view;
	}
}
