/*
 * Editor input titled "List Views Management" that creates a top-level ListViewsWidget for the
 * given object name. A null name makes the widget start with an empty object selection. save is
 * forwarded to the widget stored by createWidget.
 */
package com.raldefen.realfire.internal.listviewmgmt;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.widgeted.WidgetedConnectionEditorInput;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ListViewsWidgetModel extends WidgetedConnectionEditorInput {

	private String name;
	private ListViewsWidget widget;

		
	public ListViewsWidgetModel(SalesforceConnection conn, String name) {
		super(conn, "List Views Management");
		this.name = name;
	}

	@Override
	public Image getImage() {
		return UIResources.getImage("glyph1.gif");
	}

	@Override
	public String getToolTipText() {
		return null;
	}

	@Override
	public Control createWidget(Composite comp) {
		// Keeps the created widget so that save can reach it.
		return widget = new ListViewsWidget(comp, conn, name, true);
	}

	@Override
	public void save(IProgressMonitor monitor) {
		widget.save(monitor);
	}

	
}
