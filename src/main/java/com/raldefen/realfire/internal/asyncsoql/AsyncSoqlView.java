/*
 * Shows saved Async SOQL entries in a table with the runs of the chosen entries beside it, and
 * routes toolbar and context-menu commands to AsyncSoqlStore, ActionsManager and the configured
 * connections. Editions below Essential+ get only a message panel. Selecting entries rebuilds the
 * runs table, linking each run to its entry. Store events, connection events and the refresh
 * button (after polling run statuses in a background job) all end in reloadEntries on the UI
 * thread, which keeps the current first selection or falls back to the first entry.
 */
package com.raldefen.realfire.internal.asyncsoql;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.asyncsoql.model.AsyncSoqlEntry;
import com.raldefen.realfire.internal.asyncsoql.model.AsyncSoqlRun;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.widgets.MessagePanel;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.table.DataTableWidget;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.common.widgets.ResizableSplitPane;
import com.raldefen.realfire.internal.common.widgets.SectionHeader;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.editor.queryeditor.ScriptExecutor;
import com.raldefen.realfire.internal.event.EventType;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.savedscripts.model.ScriptType;
import com.raldefen.realfire.internal.actions.ActionsManager;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.DialogMode;

import java.util.ArrayList;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class AsyncSoqlView extends SubscribedPanel {

	private Toolbar toolbar;

	private DataTableWidget<AsyncSoqlEntry> entries;

	private DataTableWidget<AsyncSoqlRun> runs;

	private AsyncSoqlStore store = AsyncSoqlStore.instance;

	public AsyncSoqlView(Composite parent) {
		super(parent);

		// Returning here leaves toolbar, entries and runs null and skips the event subscriptions,
		// so no other method of the view may run for lower editions.
		if(!LicenseFeatures.INSTANCE.isEssentialPlus()) {
			new MessagePanel(this, "Async Soqls feature is available in Essential+ editions");
			return;
		}

		// Order matters: the tables' status consumers write to toolbar, and reloadEntries below
		// reads entries, so the toolbar and both sections must exist before the first load.
		createToolbar(this);

		var sashForm = new ResizableSplitPane(this, SWT.HORIZONTAL);
		createEntriesSection(sashForm);
		createRunsSection(sashForm);
		// Entries take 60 parts of the split and runs 40.
		sashForm.applyWeights(60, 40);

		// The store publishes this event after every saved change, and every entry is reloaded.
		subs.subscribe(EventType.AsyncSoql_Refreshed, e -> onAsyncSoqlsRefreshed((SalesforceConnection) e.getData()));
		// Connection changes go through the same reload as store refreshes.
		subs.subscribe(EventType.Connections_Updated, e -> onConnectionsUpdated());

		// First fill; with a non-empty store this also selects the first entry.
		reloadEntries();
	}

	private void onConnectionsUpdated() {
		// Events may arrive off the UI thread, so the reload is posted to it before any widget is
		// touched.
		Utils.runInUiThread(() -> {
			reloadEntries();
		});
	}

	/**
	 * Reads the current first selection before setItems replaces the rows, then reselects it; with
	 * no prior selection the first reloaded entry is chosen, and with an empty store
	 * onItemSelected receives null.
	 */
	private void reloadEntries() {
		var selEntry = entries.getFirstItem();
		var reload = store.getEntries();
		entries.setItems(reload);

		if(selEntry == null && !reload.isEmpty()) {
			selEntry = reload.get(0);
		}

		entries.onItemSelected(selEntry);

	}

	/**
	 * The conn argument is not used here.
	 */
	private void onAsyncSoqlsRefreshed(SalesforceConnection conn) {
		Utils.runInUiThread(() -> {
			reloadEntries();
		});
	}

	private void createRunsSection(ResizableSplitPane sashForm) {
		var composite = new SubscribedComposite(sashForm);
		new SectionHeader(composite, "Async Soql Runs",
				"Shows the Async Soql executions of selected Async Soql", true);

		var builder = new DataTableBuilder<AsyncSoqlRun>();
		builder.setStatusConsumer(m -> {
			toolbar.setStatus(m);
		});
		// The .runs suffix keeps this table's name apart from the entries table's .main.
		builder.setName(this.getClass().getSimpleName() + ".runs");

		builder.setMenuContributor(m -> {
			addRunMenuItems(m);
		});
		builder.setEditable(false);
		builder.addColumn("Job Id", ColumnType.text, 125, c -> c.getJobId());
		builder.addColumn("Status", ColumnType.text, 100, c -> c.getStatus());
		builder.addColumn("Executed At", ColumnType.datetime, 200, c -> c.getSubmittedAt());
		// Parent is set by refreshRuns; a run not yet linked shows an empty name instead of
		// throwing.
		builder.addColumn("Async Soql Name", ColumnType.text, 100,
				c -> c.getParent() == null ? null : c.getParent().getName());
		builder.addColumn("Message", ColumnType.text, 500, c -> c.getMessage());
		runs = new DataTableWidget<>(composite, builder);
	}

	private void addRunMenuItems(MenuBuilder menu) {
		menu.addItem("View Run Details", () -> {
			viewRunDetails();
		});
		menu.addItem("Cancel Runs", () -> {
			cancelRuns();
		});
	}

	/**
	 * Returns null for an unknown connection name, where getConnection throws instead.
	 */
	private SalesforceConnection findConnection(AsyncSoqlEntry entry) {
		return ConnectionService.INSTANCE.findByName(entry.getConnName());
	}

	/**
	 * Used for actions on one chosen entry, so a missing connection surfaces as a
	 * BusinessException that names it.
	 */
	private SalesforceConnection getConnection(AsyncSoqlEntry entry) {
		var conn = ConnectionService.INSTANCE.findByName(entry.getConnName());
		if (conn == null) {
			throw new BusinessException("Connection [" + entry.getConnName() + "] not found!");
		}
		return conn;
	}

	private void cancelRuns() {
		// Only in-progress runs are kept; for example, three selected runs with one in progress
		// give a prompt for 1 run.
		var cancelRuns = runs.getItems().stream().filter(r -> r.isInProgress())
				.collect(Collectors.toList());
		if (cancelRuns.isEmpty()) {
			toolbar.showWarning("Please select one or more In Progress Runs and try again");
			return;
		}
		if (!Utils.askQuestion("Cancel Runs?",
				"Are you sure you want to cancel selected " + cancelRuns.size() + " Async Soql runs?")) {
			return;
		}
		// The server calls run in a background job, which hands its progress monitor m to each
		// cancel call.
		Utils.createJob("Cancelling Async Soqls...", m -> {
			for (var cr : cancelRuns) {
				var soql = store.findById(cr.getAsyncSoqlId());
				var conn = findConnection(soql);
				// Runs whose entry's connection is no longer configured are skipped without a
				// message.
				if (conn == null) continue;
				conn.cancelAsyncSoql(cr.getJobId(), m);
				// Only the in-memory run changes status, so the table shows the request at once.
				cr.setStatus("Cancel Requested");
			}
			// Widgets may only be updated on the UI thread, hence the hop back before refreshRuns.
			Utils.runInUiThread(() -> {
				refreshRuns();
			});
		});
	}

	private void viewRunDetails() {
		var run = runs.getFirstItem();
		if (run == null) return;
		// The dialog shows the run's executed AsyncSoql request serialised to JSON by JsonMapper.
		Utils.showInfo("Run Details - " + run.getJobId(),
				JsonMapper.INSTANCE.toJson(run.getExecutedAsyncSoql()));
	}

	private void createEntriesSection(Composite parent) {
		var composite = new SubscribedComposite(parent);
		new SectionHeader(composite, "Async Soqls", "", true);

		var builder = new DataTableBuilder<AsyncSoqlEntry>();
		builder.setStatusConsumer(l -> {
			toolbar.setStatus(l);
		});
		builder.setName(this.getClass().getSimpleName() + ".main");
		// Opening a row edits it, the same as the Edit item.
		builder.setOpenHandler(l -> {
			editEntry();
		});
		builder.setMenuContributor(m -> {
			addEntryMenuItems(m);
		});
		builder.setEditable(false);
		// The cell background is the colour ConnectionService keeps for that connection name.
		builder.addColumn("Connection", ColumnType.text, 150, c -> c.getConnName()).setBackgroundColor(c ->
			ConnectionService.INSTANCE.getColorByName(c.getConnName()));
		builder.addColumn("Name", ColumnType.text, 150, c -> c.getName());
		builder.addColumn("Source Object", ColumnType.text, 150, c -> c.getSourceObject());
		builder.addColumn("Operation", ColumnType.text, 100, c -> c.getOperation());
		builder.addColumn("Target Object", ColumnType.text, 150, c -> c.getTargetObject());
		builder.addColumn("Upsert Field", ColumnType.text, 150, c -> c.getTargetExternalIdField());
		builder.addColumn("Query", ColumnType.text, 500, c -> c.getQuery());
		// These three columns show counts, not contents.
		builder.addColumn("Field Mappings", ColumnType.text, 75, c -> c.getFieldMapping().size());
		builder.addColumn("Value Mappings", ColumnType.text, 75, c -> c.getValueMapping().size());
		builder.addColumn("Runs", ColumnType.text, 75, c -> c.getRuns().size());

		// Every selection change rebuilds the runs table.
		builder.setSelectionHandler(l -> refreshRuns());

		entries = new DataTableWidget<>(composite, builder);
	}

	/**
	 * Joins the runs of every item entries.getItems returns into one list, setting each run's
	 * parent on the way so the runs table can show its entry name; runs of several entries
	 * therefore appear mixed together.
	 */
	private void refreshRuns() {
		if (!entries.hasSelection()) {
			runs.setItems(new ArrayList<>());
		}
		var allRuns = new ArrayList<AsyncSoqlRun>();
		entries.getItems().forEach(i -> {
			i.getRuns().forEach(r -> r.setParent(i));
			allRuns.addAll(i.getRuns());
		});
		runs.setItems(allRuns);
	}

	private void addEntryMenuItems(MenuBuilder menu) {
		menu.addItem("New", () -> {
			newEntry();
		});
		menu.addItem("Edit", () -> {
			editEntry();
		});
		menu.addItem("Clone", () -> {
			cloneEntry();
		});
		menu.addItem("Delete", () -> {
			deleteEntries();
		});
		menu.addSeparator();
		menu.addItemWithImage("Execute", "icons2/Execute.png;icons2/Execute_dark.png", () -> {
			executeEntry();
		});
		menu.addItem("Query Target Object", () -> {
			queryTargetObject();
		});
	}

	private void queryTargetObject() {
		if (!entries.hasSingleItem()) {
			toolbar.showWarning("Please select a single Async Soql record and try again");
			return;
		}
		// Field-mapping output fields come first, then value-mapping ones.
		var cols = new ArrayList<String>();
		cols.addAll(
				entries.getFirstItem().getFieldMapping().stream().map(i -> i.getOutputField()).collect(Collectors.toList()));
		cols.addAll(
				entries.getFirstItem().getValueMapping().stream().map(i -> i.getOutputField()).collect(Collectors.toList()));

		// For example, outputs Name and Amount__c with target Account give select Name and
		// Amount__c joined by Dtils.toCsv, followed by from Account.
		var soql = "select " + Dtils.toCsv(cols) + " from " + entries.getFirstItem().getTargetObject();
		// getConnection throws if the entry's connection is gone; the text runs as a non-Apex
		// script.
		ScriptExecutor.instance.executeScripts("Async Soql", getConnection(entries.getFirstItem()), soql, ScriptType.non_apex,
				null);
	}

	private void createToolbar(AsyncSoqlView parent) {
		toolbar = new Toolbar(parent);
		// Refresh polls run statuses on the server before reloading, rather than only rereading
		// the store.
		toolbar.addRefreshAction(() -> {
			refreshStatus();
		});
		// The filter narrows the entries table only.
		toolbar.addFilter(m -> {
			entries.applyFilter(m);
		});

		toolbar.addSeparator();
		toolbar.addExecuteItem(() -> {
			executeEntry();
		});
		toolbar.addSeparator();
		toolbar.addNewItem(() -> {
			newEntry();
		});
		toolbar.addEditItem(() -> {
			editEntry();
		});
		toolbar.addCloneItem(() -> {
			cloneEntry();
		});
		toolbar.addDeleteItem(() -> {
			deleteEntries();
		});
		toolbar.addSeparator();
		toolbar.build();
	}

	private void executeEntry() {
		// Execute, edit and clone need exactly one entry; delete accepts several.
		if (!entries.hasSingleItem()) {
			toolbar.showWarning("Please select an item and try again");
			return;
		}
		ActionsManager.INSTANCE.executeAsyncSoql(entries.getFirstItem());
	}

	private void deleteEntries() {
		if (!entries.hasSelection()) {
			toolbar.showWarning("Please select one or more items and try again");
			return;
		}
		if (!Utils.askQuestion("Delete Async Soqls?",
				"Are you sure you want to delete selected " + entries.getItems().size() + " Async Soqls?")) {
			return;
		}
		store.deleteEntries(entries.getItems());
	}

	private void editEntry() {
		if (!entries.hasSingleItem()) {
			toolbar.showWarning("Please select an item and try again");
			return;
		}
		var entry = entries.getFirstItem();
		ActionsManager.INSTANCE.editAsyncSoql(entry);
	}

	private void cloneEntry() {
		if (!entries.hasSingleItem()) {
			toolbar.showWarning("Please select an item and try again");
			return;
		}
		// The clone gets a new id and no runs and is opened in add mode.
		var entry = entries.getFirstItem().deepClone();
		ActionsManager.INSTANCE.openAsyncSoqlDialog(entry, DialogMode.add);
	}

	private void refreshStatus() {
		// Status polling runs in a background job with its monitor m; the reload then returns to
		// the UI thread.
		Utils.createJob("Refreshing Status...", m -> {
			store.refreshRunStatuses(m);
			Utils.runInUiThread(() -> {
				reloadEntries();
			});
		});
	}

	private void newEntry() {
		// Starts a new entry with no connection supplied.
		ActionsManager.INSTANCE.newAsyncSoql((SalesforceConnection) null, null);
	}
}
