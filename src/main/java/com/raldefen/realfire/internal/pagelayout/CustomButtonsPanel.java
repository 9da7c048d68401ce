/*
 * Shows the custom buttons collected in a PageLayoutModel as a read-only table, one row per button
 * per layout. A filter box in the toolbar above the table passes its pattern to the table, and the
 * table passes patterns back to the box, so the two stay in step. A right-click menu opens the
 * selected buttons in the Salesforce UI or adds an edit action for them.
 */
package com.raldefen.realfire.internal.pagelayout;

import com.raldefen.common.core.model.Record;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.connection.SalesforceConnection;

import org.eclipse.swt.widgets.Composite;

public class CustomButtonsPanel extends SubscribedComposite {

	private PageLayoutModel model;
	private Toolbar filterBar;
	private DatatableViewer<Record> table;
	private SalesforceConnection connection;

	public CustomButtonsPanel(Composite parent, SalesforceConnection conn, PageLayoutModel model) {
		super(parent);
		this.connection = conn;
		this.model = model;

		// The filter bar is built first because the table's filter listener writes into filterBar.
		// The bar's own listener reads table only when a filter event fires, and by then
		// createTable has assigned it.
		createFilterBar(this);
		createTable(this);
	}

	private void createTable(Composite parent) {
		DataTableBuilder<Record> tableBuilder = new DataTableBuilder<Record>();
		tableBuilder.setCheckable(false);

		tableBuilder.setName(this.getClass().getSimpleName());

		tableBuilder.setMenuContributor(this::addContextActions);
		tableBuilder.setFilterListener(pattern -> {
			filterBar.setFilterText(pattern);
		});
		tableBuilder.setName("Custom Buttons");
		tableBuilder.setTitle("Page Layout Details - Custom Buttons");

		tableBuilder.setFilterListener(pattern -> {
			filterBar.setFilterText(pattern);
		});

		// Each column reads one key of the row Record. Rows come from
		// PageLayoutLoader.addCustomButton, which copies the WebLink query values, such as
		// DisplayType and Url, into them.
		tableBuilder.addColumn("Object", ColumnType.text, 150, i -> i.getString("Object"));
		tableBuilder.addColumn("Page Layout", ColumnType.text, 150, i -> i.getString("pageLayoutName"));
		tableBuilder.addColumn("Name", ColumnType.text, 150, i -> i.getString("Name"));
		tableBuilder.addColumn("Label", ColumnType.text, 150, i -> i.getString("MasterLabel"));
		tableBuilder.addColumn("Namespace", ColumnType.text, 150, i -> i.getString("NamespacePrefix"));
		tableBuilder.addColumn("Description", ColumnType.text, 150, i -> i.getString("Description"));
		tableBuilder.addColumn("Link Type", ColumnType.text, 150, i -> i.getString("LinkType"));
		tableBuilder.addColumn("Display Type", ColumnType.text, 150, i -> i.getString("DisplayType"));
		tableBuilder.addColumn("Behavior", ColumnType.text, 150, i -> i.getString("Behavior"));
		tableBuilder.addColumn("Content", ColumnType.text, 150, i -> i.getString("Url"));

		table = new DatatableViewer<Record>(parent, tableBuilder);
		table.setItems(model.getCustomButtons());
	}

	private void createFilterBar(Composite parent) {

		filterBar = new Toolbar(parent);
		filterBar.onFilter(pattern -> {
			table.setPatternFilter(pattern);
		});

		filterBar.addFilterBox();
		filterBar.build();
	}

	private void addContextActions(MenuBuilder menu) {
		// When nothing is selected, the menu gets no entries at all.
		if (!table.hasSelection()) {
			return;
		}

		menu.addNamedMenu("Open Salesforce UI", m -> {
			m.addItem("View Button", () -> {
				// Opens one page for each selected row, using the model's connection and the row's
				// id.
				table.getSelectedItems().forEach(item -> model.getConnection().openPage(item.getId()));
			});

			PageLayoutActions.addEditAction(connection, m, table.getSelectedItems());
		});
	}

}
