/*
 * Presents a connection's Salesforce debug logs in two stacked tables. The upper table lists logs
 * fetched through DebugLogService, filtered by search text and a user scope. The lower table lists
 * logs the service keeps saved locally. Loading runs in the background and replaces allLogs,
 * sorting it newest first. applyFilter then runs on the UI thread and derives filteredLogs for the
 * upper table. Event-bus subscriptions reload either table when another component reports changes
 * for the same connection id. Toolbar and context-menu actions start trace-flag, export, delete
 * and query jobs.
 */
package com.raldefen.realfire.internal.debuglogs;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.SfdcRefData;
import com.raldefen.common.sfdc.model.LogEventTypeInfo;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.widgets.MessagePanel;
import com.raldefen.realfire.internal.common.table.DataTableWidget;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.widgets.BackgroundComposite;
import com.raldefen.realfire.internal.common.widgets.DatatableViewerDialog;
import com.raldefen.realfire.internal.common.widgets.ResizableSplitPane;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.connection.ConnectionPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.UserRecord;
import com.raldefen.realfire.internal.debuglogs.model.DebugLog;
import com.raldefen.realfire.internal.debuglogs.model.LogEventType;
import com.raldefen.realfire.internal.editor.queryeditor.ExecutionUtils;
import com.raldefen.realfire.internal.editor.queryeditor.model.ScriptExecutionOptions;
import com.raldefen.realfire.internal.event.EventType;
import com.raldefen.realfire.internal.event.Subscriptions;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.recent.RecentFilesManager;
import com.raldefen.realfire.internal.actions.ActionsManager;
import com.raldefen.realfire.internal.ui.Refresher;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.apexeditor.DebugLogLevelsDialog;
import com.raldefen.realfire.ui.editor.apexeditor.model.DebugLogLevels;
import com.raldefen.realfire.ui.preferences.Preferences;

import java.io.File;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class DebugLogsView extends ConnectionPanel {
    /**
     * Random id passed with every SOQL query run from this view, so the query executions it starts
     * share one origin value.
     */
    private String queryEditorOrigin = Utils.newUuid();
    private SalesforceConnection conn;
    /**
     * Starts empty so applyFilter can run before the first load finishes; loadLogs replaces the
     * whole list rather than changing it in place.
     */
    private List<DebugLog> allLogs = new ArrayList<>();
    /**
     * Null until the first applyFilter call; afterwards always the subset of allLogs passing
     * matchesFilter, in allLogs order.
     */
    private List<DebugLog> filteredLogs;
    /**
     * Lower-cased copy of the toolbar search text, captured by applyFilter and read by
     * matchesFilter for each log.
     */
    private String searchText;
    private DataTableWidget<DebugLog> serverLogsTable;
    private DataTableWidget<DebugLog> localLogsTable;
    private Subscriptions eventBus = new Subscriptions();
    private Composite serverContainer;
    private DebugLogService debugLogService = DebugLogService.instance;
    private Toolbar toolbar;
    /**
     * Chooses which user's logs pass the filter and which user trace-flag actions target; see
     * currentUserRecord.
     */
    private LogScope logScope = LogScope.for_me;
    /**
     * Set only by selectStreamUser, together with the for_user scope, so the for_user menu entry
     * is offered only after a user has been picked.
     */
    private UserRecord selectedUser = null;
    /**
     * Runs background work with a progress monitor on behalf of this panel; both refreshes and
     * server deletes go through it.
     */
    private Refresher progressRunner = new Refresher();


    public DebugLogsView(Composite parent, SalesforceConnection connection) {
        super(parent, connection);
        this.conn = connection;
        GridLayout parentLayout = new GridLayout(1, false);
        parentLayout.marginHeight = 3; parentLayout.marginWidth = 3;
        setLayout(parentLayout);
        setLayoutData(Utils.fillGridData());

        // In the free edition the panel shows only a message and returns early, so no tables,
        // toolbar or event subscriptions exist in that case.
        if (LicenseService.INSTANCE.isFreeEdition()) {
            new MessagePanel(this, "Debug Logs feature is not available in this edition");
            return;
        }

        SashForm innerParent = new ResizableSplitPane(this, SWT.VERTICAL);
        innerParent.setSashWidth(5);
        innerParent.setLayout(new GridLayout(1, false));
        innerParent.setLayoutData(Utils.fillGridData());
        // The server side is built first, so it takes the upper pane of the vertical split and the
        // local side takes the lower one.
        buildServerSide(innerParent);
        buildLocalSide(innerParent);
        // Starts the first load with queryServer false and forceFullRefresh true; the tables must
        // already exist because loadLogs ends by calling applyFilter, which fills serverLogsTable.
        refreshLogs(false, true);
        // Equal weights give each table half of the split height.
        innerParent.setWeights(new int[]{1, 1});

        // Both handlers cast the event data to SalesforceConnection and ignore events for other
        // connections.
        eventBus.subscribe(EventType.DebugLogsLocal_Updated, e -> onLocalLogsUpdated((SalesforceConnection) e.getData()));
        eventBus.subscribe(EventType.DebugLogs_ServerLogsUpdated, e -> onServerLogsUpdated(((SalesforceConnection) e.getData())));
    }

    private void onServerLogsUpdated(SalesforceConnection connection) {
        // Guards against events that arrive after the table has been disposed; the second check
        // drops null connections and those whose id differs from this panel's.
        if (Utils.isDisposed2(serverLogsTable)) return;
        if (!(connection != null && conn.getId().equals(connection.getId()))) return;
        // Reloads through the event's connection progress runner with queryServer false and
        // forceFullRefresh true, the same arguments as the initial load.
        connection.runWithProgress("Refreshing Debug Logs...", (monitor) -> loadLogs(false, true, monitor));
    }

    private void onLocalLogsUpdated(SalesforceConnection connection) {
        if (Utils.isDisposed2(localLogsTable)) return;
        if (!(connection != null && conn.getId().equals(connection.getId()))) {
            return;
        }
        reloadLocalLogs();
    }

    private void reloadLocalLogs() {
        // Replaces the whole local table content with the service's current list for this
        // connection; no filtering applies to this table.
        localLogsTable.setItems(DebugLogService.instance.getContent(conn).getDebugLogs());
    }

    @Override
    public void dispose() {
        // Unsubscribing before disposal stops event handlers from running against widgets being
        // torn down.
        eventBus.unsubscribe();
        super.dispose();
    }

    private void buildServerSide(SashForm innerParent) {
        serverContainer = new BackgroundComposite(innerParent, SWT.NONE);
        GridLayout serverLayout = new GridLayout(1, false); serverLayout.marginHeight = 0; serverLayout.marginWidth = 0;
        serverContainer.setLayout(serverLayout);
        serverContainer.setLayoutData(Utils.fillGridData());
        createWrapper(serverContainer);
        // The toolbar is created before the table, so it sits above it in the single-column
        // layout.
        serverLogsTable = createLogTable(serverContainer, true);
    }

    private void buildLocalSide(SashForm innerParent) {
        Composite localContainer = new BackgroundComposite(innerParent, SWT.NONE);
        GridLayout localLayout = new GridLayout(1, false); localLayout.marginWidth = 0; localLayout.marginHeight = 0;
        localContainer.setLayout(localLayout);
        localContainer.setLayoutData(Utils.fillGridData());
        // A horizontal separator line and an explanatory label head the local pane, above its
        // table.
        new Label(localContainer, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        Label localLabel = new Label(localContainer, SWT.WRAP);
        localLabel.setText("This list shows the debug logs saved locally so you can review them later.");
        localLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        localLogsTable = createLogTable(localContainer, false);
        reloadLocalLogs();
    }

    /**
     * Builds the server-side toolbar. The menus capture logScope and selectedUser when the "Show
     * Logs For" menu is built, so its check marks reflect those values at that time.
     */
    private void createWrapper(Composite serverContainer) {
        toolbar = new Toolbar(serverContainer);
        // The plain button does the same as "Refresh Partial". "Refresh Full" differs only in
        // passing true as forceFullRefresh.
        toolbar.addMenuItem("Refresh", "icons2/buildLoadChanges.png",
                () -> refreshLogs(true, false), sub -> {
                    sub.addItem("Refresh Partial", () -> refreshLogs(true, false));
                    sub.addItem("Refresh Full", () -> refreshLogs(true, true));
                });
        toolbar.addSeparator();
        toolbar.onFilter(e -> applyFilter());
        // Choosing "For User (select...)" opens a user picker instead of switching scope directly;
        // the scope changes only if a user is picked.
        Utils.createToolItemWithMenu(toolbar, "Show Logs For", null, null, (SubMenu) -> {

            Utils.createCheckMenuItem(SubMenu,"For Me", logScope == LogScope.for_me,
                    e -> setLogScope(LogScope.for_me));
            if (this.selectedUser != null)
                Utils.createCheckMenuItem(SubMenu, "For User ("+selectedUser.getName()+")", this.logScope == LogScope.for_user, e -> setLogScope(LogScope.for_user));
            Utils.createCheckMenuItem(SubMenu, "For User (select...)", false, (e) -> selectStreamUser());
            Utils.createCheckMenuItem(SubMenu, "For All Users", this.logScope == LogScope.for_all,
                    e -> setLogScope(LogScope.for_all));
        });
        // Each item enables tracing for the given number of hours with the stored default log
        // levels.
        toolbar.addMenuButton("Enable Log Capture", null, sub-> {
            sub.addItem("For 1 Hr", () -> enableTracing(1));
            sub.addItem("For 2 Hrs", () -> enableTracing(2));
            sub.addItem("For 4 Hrs", () -> enableTracing(4));
            sub.addItem("For 6 Hrs", () -> enableTracing(6));
            sub.addItem("For 12 Hrs", () -> enableTracing(12));
            sub.addItem("For 24 Hrs", () -> enableTracing(24));
            sub.addSeparator();
            sub.addItem("Disable Log Capture", () -> disableTracing());
        });
        toolbar.addSeparator();
        toolbar.addTextItem("log_levels.gif", "Log Levels", "Set log levels for streaming",
                () -> showLogLevelsDialog());
        toolbar.addSeparator();
        toolbar.addTextItem(null, "Stream Logs", "Allows you to stream the log entries for selected user",
                  () -> DebugLogService.instance.openStreamingEditor(this.conn));
        toolbar.addSeparator();
        toolbar.addActionsItem(sub -> {
            sub.addItem("Delete Selected Debug Logs", () -> deleteLogs(true));
            // Deleting all or old logs is handed to ActionsManager; this view is not refreshed
            // here and depends on whatever follows from that action.
            sub.addItem("Delete All Debug Logs", () -> ActionsManager.INSTANCE.deleteAllDebugLogs(conn));
            sub.addItem("Delete Old Debug Logs", () -> ActionsManager.INSTANCE.deleteOldDebugLogs(conn));
            sub.addSeparator();
            sub.addItem("Show Event Types", () -> showEventTypes());
            sub.addItem("Show Traced Users", () -> showTracedUsers());
            sub.addItem("Show Debug Levels", () -> showDebugLevels());
            sub.addSeparator();
            sub.addItem("Open Salesforce UI - Debug Page", () -> conn.openUrl("/setup/ui/listApexTraces.apexp"));
        });
        toolbar.addSeparator();
        toolbar.finish();
    }

    /**
     * Opens the DebugLevel records in a query editor, newest modification first, tagged with this
     * view's origin id.
     */
    private void showDebugLevels() {
        ExecutionUtils.runSoqlWithOptions("Debug Levels - " + conn.getName(), conn,
                "select MasterLabel, Language, ApexCode, ApexProfiling, Callout, Database, Nba, System, Validation, Visualforce, Wave, Workflow, Id, CreatedBy.Name, CreatedDate, LastModifiedBy.Name, LastModifiedDate from DebugLevel order by LastModifiedDate desc",
                new ScriptExecutionOptions(), queryEditorOrigin);
    }

    /**
     * Lists TraceFlag records, showing which entities are traced, at which debug level and for
     * what period.
     */
    private void showTracedUsers() {
        ExecutionUtils.runSoqlWithOptions("Traced Users - " + conn.getName(), conn,
                "select TracedEntity.Name, DebugLevel.MasterLabel, StartDate, ExpirationDate, Id, CreatedBy.Name, CreatedDate, LastModifiedBy.Name, LastModifiedDate from TraceFlag order by LastModifiedDate desc",
                new ScriptExecutionOptions(), queryEditorOrigin);
    }

    /**
     * Changing scope re-filters the logs already loaded and makes no server query.
     */
    private void setLogScope(LogScope scope) {
        this.logScope = scope;
        applyFilter();
    }

    private void disableTracing() {
        // The target user is resolved inside the job. For for_all scope currentUserRecord returns
        // null, so the connection's current user is used.
        Utils.createJob("Disabling Tracing...", (monitor) -> {
            conn.cancelTracing(Dtils.firstNotNull(currentUserRecord(), conn.getCurrentUser()), monitor);
            Utils.showInfoStatus("Debug Log Tracing is disabled!");
        });
    }

    private void enableTracing(int hours) {
        // Unlike disableTracing, the user is resolved before the job starts. The value is fixed
        // even if the scope changes while the job is running.
        UserRecord user = Dtils.firstNotNull(currentUserRecord(), conn.getCurrentUser());
        Utils.createJob("Enabling Tracing...", (monitor) -> conn.enableTracing(user, "Default", Preferences.getDefaultDebugLogLevels(), hours, monitor));
    }

    private void selectStreamUser() {
        // An empty selection leaves scope and selectedUser unchanged; with several users picked,
        // only the first is used.
        List<UserRecord> users = conn.getUserManager().selectUsers("Select User to Stream Debug Logs", true);
        if (users.isEmpty()) return;
        this.logScope = LogScope.for_user;
        this.selectedUser = users.get(0);
        this.applyFilter();
    }

    private void showEventTypes() {
        DataTableBuilder<LogEventTypeInfo> def = new DataTableBuilder<>();
        def.addColumn("Type", ColumnType.text, 200, e -> e.getType());
        def.addColumn("Category", ColumnType.text, 150, e -> e.getCategory());
        def.addColumn("Trimmed", ColumnType.boolean_, 100, e -> isTrimmed(e));
        def.addColumn("Level Logged", ColumnType.text, 100, e -> e.getLevelLogged());
        def.addColumn("Description", ColumnType.text, 400, e -> e.getDescription());
        def.setName(getClass().getName()+"-logeventtypes");
        // Event types are sorted by type name before display.
        var data = SfdcRefData.INSTANCE.getLogEventTypes().values().stream().sorted(TypeUtils.compare(LogEventTypeInfo::getType)).collect(Collectors.toList());
        new DatatableViewerDialog<LogEventTypeInfo>(Utils.getModalShell(), "Log Event Types Info",
                "Shows the Log Event types information", def,
                data).open();
    }

    private boolean isTrimmed(LogEventTypeInfo e) {
        // Type names that are not LogEventType constants fall back to UNKNOWN instead of failing,
        // so every row gets a value.
        LogEventType eventType = Dtils.tryOf(() -> LogEventType.valueOf(e.getType()), LogEventType.UNKNOWN);
        return eventType.isUnimportant();
    }

    private void showLogLevelsDialog() {
        DebugLogLevelsDialog dialog = new DebugLogLevelsDialog(Utils.getModalShell(),
                Preferences.getDefaultDebugLogLevels());
        // Proceeds only when the dialog returns 0, the JFace OK code; any other return code leaves
        // preferences and the server untouched.
        if (!Utils.isZero(dialog.open())) return;
        DebugLogLevels levels = dialog.getLogLevels();
        // The preference is saved on the UI thread before the background job writes the "Default"
        // debug level for the resolved user. It stays saved even if that job fails.
        Preferences.setDefaultDebugLogLevels(levels);
        Utils.createJob("Initializing log levels...", (monitor) -> this.conn.saveDebugLevel(Dtils.firstNotNull(currentUserRecord(), this.conn.getCurrentUser()), "Default", levels, monitor));
    }

    private DataTableWidget<DebugLog> createLogTable(Composite localContainer, boolean server) {
        DataTableBuilder<DebugLog> def = new DataTableBuilder<>();
        def.setMultiSelect(false);
        def.setSortable(true);
        // The suffix gives the server and local tables distinct names.
        def.setName(getClass().getCanonicalName()+ (server ? "-server" : "-local"));
        def.setSearchable(false);
        def.setShowToolbar(false);
        // Rows whose status is exactly "Success" keep the default background; any other status,
        // such as an error text, is tinted.
        def.setBackgroundColor(e -> {
            if (e.getStatus().equals("Success")) {
                return null;
            } else {
                return UIResources.getColor("#fceced");
            }
        });

        if (server) {
            def.setMenuContributor(this::fillServerContextMenu);
            // Double-click opens logs the same way as the plain "Open" menu entry, without
            // options.
            def.setOpenHandler(e -> openLogs(true, false));
        } else {
            def.setMenuContributor(this::fillLocalContextMenu);
            def.setOpenHandler(e -> openLogs(false, false));
        }

        if (!server) {
            // Only local logs carry a user description, so the column is added first and only for
            // the local table.
            def.addColumn("Description", ColumnType.text, 150, e -> e.getDescription());
        }
        def.addColumn("Start Time", ColumnType.datetime, 225, e -> e.getStartTime());
        def.addColumn("User", ColumnType.text, 150, e -> e.getUserName());
        def.addColumn("Operation", ColumnType.text, 400, e -> e.getOperation());
        def.addColumn("Status", ColumnType.text, 100, e -> e.getStatus());
        def.addColumn("Duration", ColumnType.text, 100, e -> formatDuration(e));
        def.addColumn("Size", ColumnType.text, 100, e -> Dtils.formatBytes(e.getLogLength()));
        def.addColumn("Request", ColumnType.text, 125, e -> e.getRequest());
        def.addColumn("Application", ColumnType.text, 125, e -> e.getApplication());
        def.addColumn("Location", ColumnType.text, 125, e -> e.getLocation());
        // Columns appear in the order they are added here, after the optional Description column.
        def.addColumn("Id", ColumnType.text, 125, e -> e.getId());

        DataTableWidget<DebugLog> table = new DataTableWidget<>(localContainer, def);
        table.setLayoutData(Utils.fillGridData());
        return table;
    }

    private String formatDuration(DebugLog e) {
        // A null duration is shown as zero. A value of 1500 becomes a 1500 ms Duration, which
        // Utils.formatDuration renders.
        return Utils.formatDuration(Duration.of(e.getDuration() == null ? 0 : e.getDuration().intValue(), ChronoUnit.MILLIS));
    }

    private void openLogs(boolean server, boolean withOptions) {
        // The count comes from the chosen table's getItems() list; 26 or more entries are refused
        // with an error before any file is fetched.
        int size = server ? serverLogsTable.getItems().size() : localLogsTable.getItems().size();
        if (size > 25) {
            Utils.showError("Cannot open logs", "You cannot open more than 25 logs at a time!");
            return;
        }

        if (server) {
            java.util.List<String> ids = serverLogsTable.getItems().stream().map(DebugLog::getId).collect(Collectors.toList());
            // Server log files are looked up by id inside a background job. withOptions hands the
            // whole file list to ActionsManager on the UI thread, otherwise each file is opened
            // one by one.
            Utils.createJob("Opening " + ids.size() + " logs", (monitor) -> {
                List<File> logs = ids.stream().map((id) -> this.debugLogService.getLogFileById(this.conn, id)).collect(Collectors.toList());
                if (withOptions) {
                    Utils.runInUiThread(() -> ActionsManager.INSTANCE.openDebugLogFiles(logs));
                } else {
                    logs.forEach(f -> debugLogService.openFile(f));
                }
            });
        } else {
            // Local logs are opened one at a time on the calling thread, and the withOptions flag
            // is not consulted on this branch.
            localLogsTable.getItems().forEach(e -> {
                debugLogService.openLogFile(this.conn, e);
            });
        }
    }

    private void clearCache() {
        java.util.List<String> ids = serverLogsTable.getItems().stream().map(DebugLog::getId).collect(Collectors.toList());
        // One cache-clear call per id runs in a background job; the ids are collected first, on
        // the UI thread.
        Utils.createJob("Clearing " + ids.size() + " cache entries", (monitor) ->
            ids.forEach(id -> this.debugLogService.clearCache(this.conn, id))
        );
    }

    private void openLogsExternally(boolean server) {
        if (server) {
            java.util.List<String> ids = serverLogsTable.getItems().stream().map(DebugLog::getId).collect(Collectors.toList());
            // Server files are resolved and opened in a background job; the local branch below
            // works on the calling thread.
            Utils.createJob("Opening " + ids.size() + " logs", (monitor) ->
                ids.forEach(id -> Utils.openWithDefaultAppFile(this.debugLogService.getLogFileById(this.conn, id)))
            );
        } else {
            localLogsTable.getItems().forEach(e -> {
                Utils.openWithDefaultAppFile(debugLogService.getLogFile(this.conn, e));
            });
        }
    }

    private void fillServerContextMenu(MenuBuilder m) {
        // With no selection the menu is left empty, so the right-click menu shows no entries.
        if (!serverLogsTable.hasSelection()) return;
        m.addAction(Utils.createAction("Open", () -> openLogs(true, false)));
        m.addAction(Utils.createAction("Open with Options", () -> openLogs(true, true)));
        m.addAction(Utils.createAction("Open Externally", () -> openLogsExternally(true)) );
        m.addContribution(new Separator());
        m.addAction(Utils.createAction("Export", () -> exportLogs(true)));
        m.addAction(Utils.createAction("Save to Local", () -> saveToLocal()));
        m.addContribution(new Separator());
        m.addAction(Utils.createAction("Delete", () -> deleteLogs(true)) );
        m.addAction(Utils.createAction("Clear Cache", () -> clearCache()) );
    }



    private void saveToLocal() {
        if (!serverLogsTable.hasSelection()) return;
        // The entered description is passed through as returned, with no blank check, unlike
        // setLocalDescription.
        String description = Utils.promptInput("Debug logs description",
                "Enter any description associated with specified debug logs");
        // Hands the logs to the service for local saving. The lower table is expected to change
        // through the DebugLogsLocal_Updated event rather than a direct reload here.
        DebugLogService.instance.addLogs(this.conn, serverLogsTable.getItems(), description);
    }

    private void fillLocalContextMenu(MenuBuilder m) {
        if (!localLogsTable.hasSelection()) return;
        m.addAction(Utils.createAction("Open", () -> openLogs(false, false)));
        m.addAction(Utils.createAction("Open with Options", () -> openLogs(false, true)));
        m.addAction(Utils.createAction("Open Externally", () -> openLogsExternally(false)) );
        m.addContribution(new Separator());
        m.addAction(Utils.createAction("Set Description", () -> setLocalDescription()) );
        m.addContribution(new Separator());
        m.addAction(Utils.createAction("Delete", () -> deleteLogs(false)) );
    }

    private void setLocalDescription() {
        if (!localLogsTable.hasSelection()) return;
        String descr = Utils.promptInput("Debug Logs Description",
                "Please enter the selected debug logs description");
        // Cancelling or entering only whitespace leaves the existing descriptions unchanged.
        if (Dtils.isBlank(descr)) return;
        DebugLogService.instance.setLogsDescription(this.conn, localLogsTable.getItems(), descr);
    }

    private void exportLogs(boolean server) {
        String outDir = Utils.chooseDirectory("Select the folder to store the debug logs", "");
        // A cancelled or blank directory choice aborts before the job is created.
        if (Dtils.isBlank(outDir)) return;

        java.util.List<String> logIds = serverLogsTable.getItems().stream().map(DebugLog::getId).collect(Collectors.toList());
        Utils.createJob("Exporting " + logIds.size() + " debug logs to " + outDir, (monitor) -> {
            // The counter is incremented after each id whether or not the copy succeeded, because
            // runQuietly keeps a failure from stopping the loop. With 10 ids and 2 failed copies
            // the status still reports 10.
            AtomicInteger index = new AtomicInteger(0);
            for (var logId : logIds) {
                Dtils.runQuietly(() -> {
                    File logFile = this.debugLogService.getLogFileById(this.conn, logId);
                    // The exported file keeps the cached file's name inside the chosen folder;
                    // each copy is also added to the recent-files list.
                    File targetFile = new File(outDir, logFile.getName());
                    FileUtils.copyFile(logFile, targetFile);
                    RecentFilesManager.INSTANCE.addFile(targetFile);
                });
                index.incrementAndGet();
            }
            Utils.showInfoStatus("Exported " + index.get() + " to " + outDir);
        });
    }

    private void deleteLogs(boolean server) {
        // Both counts are read, but only the one matching the server flag decides the hint and
        // appears in the confirmation text.
        int serverCount = serverLogsTable.getItems().size();
        int localCount = localLogsTable.getItems().size();
        int count = server ? serverCount : localCount;
        if (count == 0) {
            toolbar.showHint("Please select one or more Debug logs and try again.");
            return;
        }
        if (!Utils.askQuestion("Delete logs", "Are you sure you want to delete " + (server ? serverCount + " Server": localCount+ " Local") + " debug logs?")) return;

        if (server) {
            var list = serverLogsTable.getItems();
            // Deletion and the reload run in one progress job, so the table is rebuilt from a load
            // done after the delete call returns. The reload passes queryServer false.
            progressRunner.run(this, "Deleting selected "+list.size()+ " logs...", (monitor) -> {
                this.debugLogService.deleteLogsById(conn, list.stream().map(e -> e.getId()).collect(Collectors.toList()), monitor);
                loadLogs(false, false, monitor);
            });
        } else {
            var list = localLogsTable.getItems();
            // Local removal is immediate; the local table is not reloaded in this method.
            this.debugLogService.removeLogs(conn, list);
        }

    }

    private void applyFilter() {
        // A null or blank search box gives an empty string, and the text is lower-cased once here
        // instead of once per log.
        this.searchText = Dtils.firstNotBlank(toolbar.getSearchText(), "").toLowerCase();

        this.filteredLogs = allLogs.stream().filter(this::matchesFilter).collect(Collectors.toList());
        String msg = "";
        // With 120 logs loaded and 30 passing the filter, the status reads "Showing 30 of 120
        // Debug Logs". When all 120 pass it reads "Showing 120 Debug Logs".
        if (filteredLogs.size() == allLogs.size()) {
            msg = "Showing "+ Utils.formatLongNumber(allLogs.size()) + " Debug Logs";
        } else {
            msg = "Showing "+ Utils.formatLongNumber(filteredLogs.size()) + " of " + Utils.formatLongNumber(allLogs.size()) + " Debug Logs";
        }
        toolbar.setStatus(msg);
        // Refresh follows setItems so the widget redraws with the new list.
        serverLogsTable.setItems(this.filteredLogs);
        serverLogsTable.refresh();
    }

    private boolean matchesFilter(DebugLog log) {
        if (Dtils.isNotBlank(this.searchText)) {
            // Matches by substring against the log's search key using the lower-cased search text,
            // so a match depends on how getSearchKey is built.
            if (!log.getSearchKey().contains(searchText)) return false;
        }
        UserRecord user = currentUserRecord();
        // A null user, as with for_all scope, disables user filtering entirely; otherwise the
        // log's user id must equal the chosen user's id.
        if (user != null) {
            if (!log.getUserId().equals(user.getId())) return false;
        }
        return true;
    }

    private UserRecord currentUserRecord() {
        // for_me yields the connection's current user, for_user yields selectedUser, and any other
        // scope yields null, which callers read as "all users".
        UserRecord user = null;
        if (this.logScope == LogScope.for_me) { user = conn.getCurrentUser(); }
        else if (this.logScope == LogScope.for_user) { user = selectedUser; }
        return user;
    }

    private void refreshLogs(boolean queryServer, boolean forceFullRefresh) {
        // Runs the load off the UI thread; loadLogs switches back to the UI thread itself for
        // filtering.
        progressRunner.run(this, "Refreshing debug logs...", (monitor) -> loadLogs(queryServer, forceFullRefresh, monitor));
    }

    private void loadLogs(boolean queryServer, boolean forceFullRefresh, IProgressMonitor monitor) {
        try {
            // The new list is assigned before sorting; if fetchLogs throws, allLogs keeps its
            // previous content.
            this.allLogs = this.debugLogService.fetchLogs(conn, queryServer, forceFullRefresh, monitor);
            // Start times are compared through TypeUtils.compare, and reversing the comparator
            // puts the newest start time first.
            Comparator<DebugLog> comp = (a, b) -> TypeUtils.compare(a.getStartTime(), b.getStartTime());
            // newest logs first
            allLogs.sort(comp.reversed());
        } catch (Exception e) {
            Utils.handleError(e);
        }
        // Filtering always runs, even after an error, so the table and status reflect whatever
        // allLogs holds; it must run on the UI thread because it touches widgets.
        Utils.runInUiThread(() -> this.applyFilter());
    }

    /**
     * SWT's default checkSubclass rejects subclasses of its widget classes; the empty override
     * allows this panel to extend ConnectionPanel.
     */
    @Override
    protected void checkSubclass() {
    }
}
