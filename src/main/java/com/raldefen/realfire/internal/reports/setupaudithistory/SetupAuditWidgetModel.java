/*
 * Editor input for a connection's setup audit trail. The base gets the title, and createWidget
 * builds a SetupAuditHistoryPane with a null user collection, so changes made by every user are
 * listed.
 */
package com.raldefen.realfire.internal.reports.setupaudithistory;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.ui.editor.widgeted.WidgetedConnectionEditorInput;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Editor input showing the setup audit trail of a connection.
 */
public class SetupAuditWidgetModel extends WidgetedConnectionEditorInput {

	public SetupAuditWidgetModel(SalesforceConnection conn) {
		super(conn, "Setup Audit History");
	}

	@Override
	public String getImageName() {
		return "config_obj.gif";
	}

	@Override
	public Control createWidget(Composite parent) {
		return new SetupAuditHistoryPane(parent, conn, null, true);
	}
}
