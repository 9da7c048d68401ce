/*
 * Shows the connections from ConnectionService in a read-only table, with a toolbar for filtering,
 * adding, editing and deleting them. The constructor builds the toolbar, then the table, then
 * loads the rows. The toolbar and table callbacks read each other's fields when they fire, not
 * when they are registered. Each add, edit or delete reloads the whole list from the service once
 * it succeeds. The context menu sets the hidden flag on table items and publishes
 * Connections_Updated so other listeners can react.
 */
package com.raldefen.realfire.internal.connectionmanager;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.realfire.internal.common.table.DataTableWidget;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.connection.ConnectionActions;
import com.raldefen.realfire.internal.connection.ConnectionEditorDialog;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.event.EventService;
import com.raldefen.realfire.internal.event.EventType;
import com.raldefen.realfire.internal.ui.ImageProvider;
import com.raldefen.realfire.internal.ui.Utils;

import org.eclipse.swt.widgets.Composite;

public class ConnectionsView extends SubscribedComposite {

	/**
	 * Assigned only in createTable, so the toolbar filter lambda depends on it being set before
	 * the user types.
	 */
	private DataTableWidget<SalesforceConnection> table;

	private Toolbar toolbar;

	public ConnectionsView(Composite parent) {
		super(parent);

		// The toolbar comes first, so the status consumer given to the table already finds a
		// non-null toolbar if the table reports status while it is being built.
		createToolbar(this);
		createTable(this);

		refresh();
	}

	private void createToolbar(Composite parent) {
		toolbar = new Toolbar(parent);

		// Filter text goes straight to the table, which narrows the rows it shows.
		toolbar.addFilter(s -> table.applyFilter(s));
		toolbar.addSeparator();

		toolbar.addNewItemWithText("New", "Add new connection", () -> addConnection());
		toolbar.addEditItemWithText("Edit", "Edits selected connection", () -> editConnection());
		toolbar.addDeleteItemWithText("Delete", "Deletes selected connection", () -> deleteConnection());

		toolbar.addSeparator();

		// Called after every item is added, since build lays out whatever was registered before
		// it.
		toolbar.build();
	}


	private void createTable(Composite host) {
		DataTableBuilder<SalesforceConnection> tableBuilder = new DataTableBuilder<>();

		tableBuilder.setEditable(false);
		// The canonical class name gives every instance of this view the same table name.
		tableBuilder.setName(this.getClass().getCanonicalName());

		tableBuilder.setStatusConsumer(s -> toolbar.setStatus(s));

		// The opened rows passed in are ignored; editing works from the table's first item, the
		// same as the Edit button.
		tableBuilder.setOpenHandler(s -> {
			editConnection();
		});

		tableBuilder.setTitle("Connections");

		tableBuilder.setMenuContributor(m -> {
			buildMenu(m);
		});

		// The extra function supplies the connection's icon for the Name cell.
		tableBuilder.addColumn("Name", ColumnType.text, 300, l -> l.getName(), l -> ImageProvider.getConnectionImage(l));
		tableBuilder.addColumn("Username", ColumnType.text, 300, l -> l.getConfig().getUsername());
		tableBuilder.addColumn("Auth Type", ColumnType.text, 75, l -> l.getConfig().getAuthType());
		tableBuilder.addColumn("Version", ColumnType.text, 75, l -> l.getConfig().getVersion());
		tableBuilder.addColumn("Org Id", ColumnType.text, 150, l -> l.getConfig().getOrgId());
		tableBuilder.addColumn("Org Name", ColumnType.text, 150, l -> l.getConfig().getOrgName());
		tableBuilder.addColumn("Org Type", ColumnType.text, 75, l -> l.getConfig().getOrgType());
		tableBuilder.addColumn("User Id", ColumnType.text, 150, l -> l.getConfig().getUserId());
		tableBuilder.addColumn("User Name", ColumnType.text, 150, l -> l.getConfig().getUserName());
		tableBuilder.addColumn("User Type", ColumnType.text, 150, l -> l.getConfig().getUserType());
		tableBuilder.addColumn("Timezone", ColumnType.text, 100, l -> l.getConfig().getTimezone());
		tableBuilder.addColumn("Instance Url", ColumnType.text, 200, l -> l.getConfig().getInstanceUrl());
		tableBuilder.addColumn("Namespace", ColumnType.text, 75, l -> l.getConfig().getNamespace());
		// The stored last connect time goes through TypeUtils.toDateTime so the datetime column
		// can display and sort it.
		tableBuilder.addColumn("Last Connected At", ColumnType.datetime, 150, l -> TypeUtils.toDateTime(l.getConfig().getLastConnectTime()));
		tableBuilder.addColumn("Hidden", ColumnType.boolean_, 75, l -> l.getConfig().isHidden());

		table = new DataTableWidget<>(host, tableBuilder);
	}

	private void buildMenu(MenuBuilder menu) {
		menu.addItem("Hide", () -> setConnectionsHidden(true));
		menu.addItem("Unhide", () -> setConnectionsHidden(false));
	}

	/**
	 * Sets the flag on every item table.getItems() returns, redraws, then publishes the event so
	 * other views can pick up the change.
	 */
	private void setConnectionsHidden(boolean hidden) {
		table.getItems().forEach(l -> l.getConfig().setHidden(hidden));
		table.refresh();

		EventService.INSTANCE.publish(EventType.Connections_Updated);
	}


	/**
	 * A null first item means nothing is selected, so the error is shown on the toolbar and
	 * nothing is deleted; otherwise ConnectionActions does the work and calls refresh afterwards.
	 */
	protected void deleteConnection() {
		SalesforceConnection connection = table.getFirstItem();
		if (connection == null) {
			toolbar.showError("Please select a connection and try again.");
			return;
		}

		ConnectionActions.deleteConnection(connection, () -> refresh());
	}

	protected void editConnection() {
		SalesforceConnection connection = table.getFirstItem();
		if (connection == null) {
			toolbar.showError("Please select a connection and try again.");
			return;
		}

		// Same selection rule as deleteConnection; refresh runs as the callback after the edit.
		ConnectionActions.editConnection(connection, () -> refresh());
	}

	protected void addConnection() {
		// The table reloads only when open() returns zero; any other result leaves the rows as
		// they are.
		if (Utils.isZero(new ConnectionEditorDialog(getShell()).open())) {
			refresh();
		}
	}

	private void refresh() {
		// Replaces all rows with the service's current list rather than patching single entries.
		this.table.setItems(ConnectionService.INSTANCE.getConnections());
	}

}
