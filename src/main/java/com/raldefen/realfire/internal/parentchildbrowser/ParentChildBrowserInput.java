package com.raldefen.realfire.internal.parentchildbrowser;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.ui.editor.widgeted.WidgetedConnectionEditorInput;

import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Editor input browsing the parents and children of records of a connection; without ids the
 * user pastes them into the browser.
 */
public class ParentChildBrowserInput extends WidgetedConnectionEditorInput {

	private List<String> ids;

	public ParentChildBrowserInput(SalesforceConnection conn, List<String> ids) {
		super(conn, "Parents/Children");
		this.ids = ids;
	}

	@Override
	protected String getUniqueId() {
		return super.getUniqueId() + ids;
	}

	@Override
	public String getImageName() {
		return "record_hierarchy.png";
	}

	@Override
	public Control createWidget(Composite parent) {
		return new ParentChildBrowser(parent, conn, ids);
	}
}
