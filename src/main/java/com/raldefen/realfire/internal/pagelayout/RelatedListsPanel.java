/*
 * Shows the related lists found on the selected page layouts, one row per related list per layout.
 * The table sits below a toolbar filter box that is kept in step with the table's own filter.
 * Unlike the fields and buttons panels, it sets no menu contributor, so it offers no context
 * actions.
 */
package com.raldefen.realfire.internal.pagelayout;

import com.raldefen.common.core.model.Record;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.connection.SalesforceConnection;

import org.eclipse.swt.widgets.Composite;

public class RelatedListsPanel extends SubscribedComposite {

	private PageLayoutModel model;
	private Toolbar filterBar;
	private DatatableViewer<Record> table;
	private SalesforceConnection connection;

	public RelatedListsPanel(Composite parent, SalesforceConnection conn, PageLayoutModel model) {
		super(parent);
		this.connection = conn;
		this.model = model;

		// The filter bar is built first because the table's filter listener writes into filterBar.
		// The bar's listener only reaches table once a filter fires.
		createFilterBar(this);
		createTable(this);
	}

	private void createTable(Composite parent) {
		DataTableBuilder<Record> tableBuilder = new DataTableBuilder<Record>();
		tableBuilder.setCheckable(false);

		tableBuilder.setName(this.getClass().getSimpleName());

		tableBuilder.setFilterListener(pattern -> {
			filterBar.setFilterText(pattern);
		});
		tableBuilder.setName("Related Lists");
		tableBuilder.setTitle("Related Lists");

		tableBuilder.setFilterListener(pattern -> {
			filterBar.setFilterText(pattern);
		});

		tableBuilder.addColumn("Object", ColumnType.text, 150, i -> i.getString("object"));
		tableBuilder.addColumn("Page Layout", ColumnType.text, 150, i -> i.getString("pageLayoutName"));
		tableBuilder.addColumn("Name", ColumnType.text, 150, i -> i.getString("name"));
		// The Fields, Custom Buttons and Standard Button Exclusions columns hold the
		// comma-separated strings built by the loader. They are empty when the layout listed none.
		tableBuilder.addColumn("Fields", ColumnType.text, 150, i -> i.getString("fields"));
		tableBuilder.addColumn("Custom Buttons", ColumnType.text, 150, i -> i.getString("customButtons"));
		tableBuilder.addColumn("Standard Button Exclusions", ColumnType.text, 150, i -> i.getString("standardButtons"));
		tableBuilder.addColumn("Sort Field", ColumnType.text, 150, i -> i.getString("sortField"));
		// Sort Order shows the enum name that the loader stored.
		tableBuilder.addColumn("Sort Order", ColumnType.text, 150, i -> i.getString("sortOrder"));

		table = new DatatableViewer<Record>(parent, tableBuilder);
		table.setItems(model.getRelatedLists());
	}

	private void createFilterBar(Composite parent) {

		filterBar = new Toolbar(parent);
		filterBar.onFilter(pattern -> {
			table.setPatternFilter(pattern);
		});

		filterBar.addFilterBox();
		filterBar.build();
	}
}
