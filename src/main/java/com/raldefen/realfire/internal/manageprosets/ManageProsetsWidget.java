/*
 * Lists a Salesforce connection's Profiles and Permsets in a table and launches the tools that
 * work on them. The constructor builds the toolbar, then the table, then starts loadProsets.
 * loadProsets fetches the list in a Refresher task, stores it in the proset field and shows it on
 * the UI thread. The context menu and the table's open handler open dialogs, the compare editor or
 * Salesforce pages for the prosets that table.getItems returns.
 */
package com.raldefen.realfire.internal.manageprosets;

import com.raldefen.realfire.internal.ui.ImageProvider;
import com.raldefen.realfire.internal.ui.Refresher;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.table.DataTableWidget;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.compareprosets.ProsetCompareEditorInput;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.ConnectionPanel;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;

import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class ManageProsetsWidget extends ConnectionPanel {

	private SalesforceConnection connection;
	private Toolbar toolbar;
	private Refresher taskRunner = new Refresher();
	/**
	 * Latest list from getProsets, written by the load task and read by showProsets on the UI
	 * thread.
	 */
	private List<Proset> proset;
	private DataTableWidget<Proset> table;

	public ManageProsetsWidget(Composite parent, SalesforceConnection connection) {
		super(parent, connection);
		this.connection = connection;
		// The toolbar comes first because the builder binds toolbar::setStatus at once, and a null
		// receiver there would throw. The search box lambda reads table only when it runs, so it
		// tolerates the table being created later.
		createToolbar();
		createTable();
		// The first load passes false; the refresh button passes true to getProsets.
		loadProsets(false);
	}

	private void createTable() {
		DataTableBuilder<Proset> builder = new DataTableBuilder<>();
		builder.setCheckable(false);
		builder.setStatusConsumer(toolbar::setStatus);
		builder.setOpenHandler(sel -> openEditor());
		builder.setMenuContributor(this::addContextMenu);
		builder.setRecordsLabel("Profiles/Permsets");
		builder.addColumn("Label", ColumnType.text, 300, p -> p.getLabel(), p -> ImageProvider.getProsetImage(p));
		builder.addColumn("Name", ColumnType.text, 200, p -> p.getName());
		builder.addColumn("Type", ColumnType.text, 70, p -> p.getType());
		builder.addColumn("Namespace", ColumnType.text, 75, p -> p.getNamespace());
		builder.addColumn("Custom", ColumnType.boolean_, 50, p -> p.isCustom());
		builder.addColumn("License", ColumnType.text, 150, p -> p.getLicense());
		builder.addColumn("Assigned Users", ColumnType.int_, 100, p -> p.getAssignedUsers());
		builder.addColumn("Description", ColumnType.text, 300, p -> p.getDescription());
		builder.addColumn("Created By", ColumnType.text, 150, p -> p.getCreatedBy());
		builder.addColumn("Created Date", ColumnType.datetime, 175, p -> p.getCreatedDate());
		builder.addColumn("Modified By", ColumnType.text, 150, p -> p.getModifiedBy());
		builder.addColumn("Modified Date", ColumnType.datetime, 175, p -> p.getModifiedDate());

		table = new DataTableWidget<>(this, builder);
	}

	private void addContextMenu(MenuBuilder m) {
		// View Assigned Users is offered only when getItems returns exactly one proset, because
		// viewAssignedUsers opens the dialog for getFirstItem alone.
		boolean single = table.getItems().size() == 1;
		m.addItem("View Access", this::viewAccess);
		m.addItem("Manage/Compare Access", this::openEditor);
		if (single) {
			m.addItem("View Assigned Users", this::viewAssignedUsers);
		}
		m.addConfiguredMenu("Open Salesforce UI", null, menu -> {
			menu.addItem("View Page", () -> openInSalesforce());
			menu.addItem("Profiles Page", () -> connection.openUrl("/setup/ui/profilelist.jsp"));
			menu.addItem("Permsets Page", () -> connection.openUrl("/0PS"));

		});
	}

	private void viewAccess() {
		List<Proset> prosets = table.getItems();
		if (prosets.isEmpty()) {
			// An empty list stops here with a toolbar error instead of opening an empty dialog.
			toolbar.showError("Please select one or more Profiles/Permsets and try again");
			return;
		}
		new ProsetAccessDialog(Utils.getModalShell(), connection, prosets).open();
	}

	private void viewAssignedUsers() {
		Proset proset = table.getFirstItem();
		new AssignedUsersDialog(Utils.getModalShell(), proset).open();
	}

	private void openInSalesforce() {
		List<Proset> profiles = table.getItems();
		// Opens one browser page per proset, at "/" followed by its Id, so three prosets open
		// three pages.
		for (Proset proset : profiles) {
			connection.openUrl("/" + proset.getId());
		}
	}

	private void openEditor() {
		Utils.executeCommandWithData(
				"com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor",
				new ProsetCompareEditorInput(connection, this.table.getItems())
		);
	}

	private void createToolbar() {
		toolbar = new Toolbar(this);
		toolbar.addRefreshAction(() -> loadProsets(true));
		toolbar.addSeparator();
		toolbar.addSearchBox(s -> table.applyFilter(s));

		toolbar.addSeparator();
		toolbar.build();
	}

	private void loadProsets(boolean refresh) {

		// Runs in the Refresher task; showProsets is queued to the UI thread because it touches
		// the table widget.
		taskRunner.run(this, "Loading Profiles/Permsets...", monitor -> {
			proset = connection.getConnectionMetadata().getProsets(refresh, monitor);
			Utils.runInUiThread(this::showProsets);
		});
	}

	private void showProsets() {
		table.setItems(proset);
	}

}
