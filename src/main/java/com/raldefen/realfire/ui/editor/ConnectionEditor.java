/*
 * Editor for a ConnectionEditorInput, with a tab folder at the bottom. The Objects tab lists the
 * connection's sobjects and opens an object editor per row. The Favorites tab holds a
 * FavoritesView. init must run before createPartControl, which reads the stored input for the
 * connection and first tab.
 */
package com.raldefen.realfire.ui.editor;

import com.raldefen.realfire.internal.actions.ActionsManager;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.view.favorites.FavoritesView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;

/**
 * The editor of one connection, with its objects and favorites tabs (see ConnectionTab).
 */
public class ConnectionEditor extends RfeConnectionEditor {

	private ConnectionEditorInput input;
	private CTabFolder tabs;

	@Override
	public void init(IEditorSite site, IEditorInput input) {
		// Any other input type fails this cast.
		this.input = (ConnectionEditorInput) input;
		setSite(site);
		setInput(input);
		setPartName(input.getName());
		setTitleToolTip(input.getToolTipText());
	}

	@Override
	public void createPartControl(Composite parent) {
		tabs = new CTabFolder(parent, SWT.BOTTOM);

		DataTableBuilder<SobjectSummary> builder = new DataTableBuilder<>();
		builder.setTitle("Objects");
		// Opening several rows opens one object editor for each.
		builder.setOpenHandler(list -> list.forEach(o -> ActionsManager.INSTANCE.openObjectEditor(getConnection(), o.getName())));
		builder.addColumn("Name", ColumnType.text, 300, o -> o.getName());
		builder.addColumn("Label", ColumnType.text, 300, o -> o.getLabel());
		DatatableViewer<SobjectSummary> objects = new DatatableViewer<>(tabs, builder);
		objects.setItems(getConnection().getSobjectsList(false).getSobjects());

		// Tab order matters: setTab maps favorites to index 1 and anything else to 0, so adding or
		// reordering tabs needs setTab changed too.
		addTab("Objects", objects);
		addTab("Favorites", new FavoritesView(tabs));
		setTab(input.getTab());
	}

	private void addTab(String title, Control control) {
		CTabItem item = new CTabItem(tabs, SWT.NONE);
		item.setText(title);
		item.setControl(control);
	}

	public void setTab(ConnectionTab tab) {
		tabs.setSelection(tab == ConnectionTab.favorites ? 1 : 0);
	}

	@Override
	public SalesforceConnection getConnection() {
		return input.getConnection();
	}

	@Override
	public void setFocus() {
		tabs.setFocus();
	}
}
