/*
 * Lists the layout fields held in a PageLayoutModel, one row per field placement, in a table with
 * a linked filter box. A right-click menu opens or edits the selected fields in the Salesforce UI.
 * Rows come from PageLayoutLoader.addLayoutField, which fills the mode, section and field detail
 * columns. The detail columns stay empty when the field was not found in the object details.
 */
package com.raldefen.realfire.internal.pagelayout;

import com.raldefen.common.core.model.Record;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.connection.SalesforceConnection;

import org.eclipse.swt.widgets.Composite;

public class FieldsPanel extends SubscribedComposite {

	private PageLayoutModel model;
	private Toolbar filterBar;
	private DatatableViewer<Record> table;
	private SalesforceConnection connection;

	public FieldsPanel(Composite parent, SalesforceConnection conn, PageLayoutModel model) {
		super(parent);
		this.connection = conn;
		this.model = model;

		// The filter bar is built before the table because the table's filter listener writes into
		// filterBar. The bar's listener only reaches table once a filter event fires, which
		// happens after construction.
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
		tableBuilder.setName("Fields");
		tableBuilder.setTitle("Fields");

		tableBuilder.setFilterListener(pattern -> {
			filterBar.setFilterText(pattern);
		});

		tableBuilder.addColumn("Object", ColumnType.text, 150, item -> item.getString("object"));
		tableBuilder.addColumn("Page Layout Name", ColumnType.text, 150, item -> item.getString("pageLayoutName"));
		tableBuilder.addColumn("Section", ColumnType.text, 150, item -> item.getString("section"));
		tableBuilder.addColumn("Mode", ColumnType.text, 100, item -> item.getString("mode"));
		tableBuilder.addColumn("Name", ColumnType.text, 150, item -> item.getString("name"));
		tableBuilder.addColumn("Label", ColumnType.text, 150, item -> item.getString("label"));
		tableBuilder.addColumn("Namespace", ColumnType.text, 100, item -> item.getString("namespace"));
		tableBuilder.addColumn("Type", ColumnType.text, 100, item -> item.getString("type"));
		tableBuilder.addColumn("Type Extended", ColumnType.text, 100, item -> item.getString("typeExtended"));
		// The loader stores these two values from the field's isRequired() and isCustom().
		tableBuilder.addColumn("Required", ColumnType.boolean_, 100, item -> item.getString("required"));
		tableBuilder.addColumn("Custom", ColumnType.boolean_, 100, item -> item.getString("custom"));

		table = new DatatableViewer<Record>(parent, tableBuilder);
		table.setItems(model.getFields());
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
		// No menu entries are added when the table has no selection.
		if (!table.hasSelection()) {
			return;
		}

		menu.addNamedMenu("Open Salesforce UI", m -> {
			m.addItem("View Field", () -> {
				// Rows whose getId() is blank are skipped, so only rows that carry an id open a
				// page.
				table.getSelectedItems().stream().filter(item -> Dtils.isNotBlank(item.getId()))
						.forEach(item -> connection.openPage(item.getId()));
			});

			PageLayoutActions.addEditAction(connection, m, table.getSelectedItems());
		});
	}

}
