/*
 * Opens a tab for one connection that shows EmailMessage rows in a query result view, the newest
 * message date first.
 */
package com.raldefen.realfire.internal.reports.emaillog;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.view.soqlresult.SoqlResultView;
import com.raldefen.realfire.ui.editor.widgeted.WidgetedConnectionEditorInput;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Editor input listing the e-mails of a connection's org (EmailMessage), newest first.
 */
public class EmailLogWidgetModel extends WidgetedConnectionEditorInput {

	public EmailLogWidgetModel(SalesforceConnection conn) {
		super(conn, "Email Logs");
	}

	@Override
	public String getImageName() {
		return "config_obj.gif";
	}

	@Override
	public Control createWidget(Composite parent) {
		SoqlResultView view = new SoqlResultView(parent, null, true);
		// The query is fixed: eight EmailMessage fields, all messages, sorted by MessageDate
		// descending; the view is given the connection it runs against.
		view.setQuery(conn, "select MessageDate, FromAddress, ToAddress, CcAddress, Subject, Status, Incoming, RelatedToId"
				+ " from EmailMessage order by MessageDate desc");
		return view;
	}
}
