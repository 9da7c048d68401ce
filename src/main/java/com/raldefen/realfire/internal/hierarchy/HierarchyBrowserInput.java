package com.raldefen.realfire.internal.hierarchy;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.parentchildbrowser.ParentChildBrowser;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.widgeted.WidgetedEditorInput;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Editor input showing the record hierarchies of the same ids on two connections side by side,
 * e.g. an org and a sandbox copied from it. A missing connection leaves its side out.
 */
public class HierarchyBrowserInput extends WidgetedEditorInput {

	private String title;
	private SalesforceConnection connection1;
	private SalesforceConnection connection2;
	private List<String> ids;

	public HierarchyBrowserInput(String title, SalesforceConnection connection1, SalesforceConnection connection2,
			List<String> ids) {
		this.title = title;
		this.connection1 = connection1;
		this.connection2 = connection2;
		this.ids = ids;
	}

	@Override
	public Image getImage() {
		return UIResources.getImage("record_hierarchy.png");
	}

	@Override
	public String getName() {
		return Dtils.firstNotBlank(title, "Hierarchy Browser");
	}

	@Override
	public Control createWidget(Composite parent) {
		SashForm sash = new SashForm(parent, SWT.HORIZONTAL);
		for (SalesforceConnection connection : Dtils.listOf(connection1, connection2)) {
			if (connection != null)
				new ParentChildBrowser(sash, connection, ids);
		}
		return sash;
	}
}
