/*
 * Panel that lists a connection's recent records in a read-only table, with a toolbar connection
 * picker, a refresh action and a filter. Refresh takes the connection from the picker, fetches the
 * records inside the connection's progress runner and passes them to the table on the UI thread.
 * Opening rows or using the Open menu passes the record ids to ActionsManager for the current
 * connection.
 */
package com.raldefen.realfire.internal.recentrecords;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.table.DataTableWidget;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.connection.ConnectionComboPicker;
import com.raldefen.realfire.internal.connection.ConnectionPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.recentrecords.model.RecentRecord;
import com.raldefen.realfire.internal.actions.ActionsManager;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Composite;

public class RecentRecordsView extends ConnectionPanel {

	private Toolbar toolbar;

	private DataTableWidget<RecentRecord> table;
	private ConnectionComboPicker connectionSelector;
	
	public RecentRecordsView(Composite host, SalesforceConnection connection) {
		super(host, connection);

		// The toolbar is built first because refresh reads connectionSelector, which the toolbar
		// creates.
		this.buildToolbar();
		this.buildTable();

		refresh();
	}

	private void buildTable() {
		DataTableBuilder<RecentRecord> tableBuilder = new DataTableBuilder<>();

		tableBuilder.setEditable(false);
		tableBuilder.setName(this.getClass().getSimpleName());

		tableBuilder.setMenuContributor(m -> buildOpenMenu(m));

		tableBuilder.setOpenHandler(l -> {
			openRecords(l);
		});
		
		tableBuilder.setStatusConsumer(s -> toolbar.setStatus(s));

		tableBuilder.setTitle("Recent Records");
		tableBuilder.setRecordsLabel("Recent Records");

		tableBuilder.setCopyMenu(mb -> buildCopyMenu(mb));

		tableBuilder.addColumn("Object", ColumnType.text, 150, r -> r.sobject);
		tableBuilder.addColumn("Record", ColumnType.text, 300, r -> r.name);
		// Columns read RecentRecord's public fields directly.
		tableBuilder.addColumn("Order", ColumnType.int_, 100, r -> r.order);

		table = new DataTableWidget<>(this, tableBuilder);
	}
	
	private void openRecords(List<RecentRecord> recs) {
		// Records are opened by id, against the current connection.
		ActionsManager.INSTANCE.openIdsInEditor(connection, Dtils.mapValues(recs, r -> r.id));
	}

	private void refresh() {
		// The picker listener can fire before buildTable has run, and this guard makes that early
		// refresh a no-op.
		if (table == null)
			return;

		// The picker selection replaces the connection passed to the constructor.
		this.connection = connectionSelector.getSelectedConnection();
		if (connection == null) {
			toolbar.showError("Please select a connection and try again");
			return;
		}

		connection.runWithProgress("Refreshing Recent Records", monitor -> {
			toolbar.setStatus("Refreshing...");
			List<RecentRecord> records = connection.getRecentRecords();
			// The fetched list is handed to the table through runInUiThread instead of being set
			// directly from the task.
			Utils.runInUiThread(() -> table.setItems(records));
		});
	}

	private void buildToolbar() {
		toolbar = new Toolbar(this);

		connectionSelector = toolbar.addConnectionPicker(connection);
		connectionSelector.setSelectionListener(c -> onConnectionChanged(c));
		toolbar.addRefreshAction(() -> refresh());
		toolbar.addFilter(s -> table.applyFilter(s));
		toolbar.build();
	}

	private void onConnectionChanged(SalesforceConnection connection) {
		// Skips the refresh only when both connections exist and have equal ids; a null on either
		// side always refreshes.
		if (this.connection != null && connection != null && this.connection.getId().equals(connection.getId()))
			return;
		
		refresh();
	}

	private void buildOpenMenu(MenuBuilder menu) {
		// Opens every item table.getItems() returns, not only the row that was clicked.
		menu.addItem("Open", () -> openRecords(table.getItems()));
	}

	private void buildCopyMenu(MenuBuilder menu) {
		// Ids are joined with newlines, so two records give "id1\nid2" on the clipboard.
		menu.addItem("Copy Ids", ()-> Utils.copyToClipboard(table.getItems().stream().map(r -> r.id).collect(Collectors.joining("\n"))));
	}
}
