/*
 * Shows the records of a SOQL query, or a set of new records being entered, in an SWT data grid,
 * with an optional related-records pane, and lets the user edit, save, delete, copy and
 * bulk-update values. Query runs are scheduled as SoqlQueryJob instances. Their callbacks rebuild
 * the widgets (applyQueryState), refresh the grid in place (applyRefreshedState) or append further
 * batches (fetchNextBatch); failures go to handleQueryError or handleRefreshError. queryState is
 * the shared model read by GridModel, the data layers and the menu populator. Edits mark records
 * as new, updated or deleted, and saveRecords later writes them in batches. The dirty flag is
 * mirrored to the ActionBarHost, and pending record and field filters are remembered so every
 * rebuilt grid applies them again.
 */
package com.raldefen.realfire.internal.view.soqlresult;

import com.brsanthu.dataexporter.LineSeparatorType;
import com.brsanthu.dataexporter.model.Column;
import com.brsanthu.dataexporter.model.StringColumn;
import com.brsanthu.dataexporter.output.texttable.TextTableExportOptions;
import com.brsanthu.dataexporter.output.texttable.TextTableExportStyle;
import com.brsanthu.dataexporter.output.texttable.TextTableExporter;
import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.exception.UserCanceledException;
import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.type.DateHandler;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.AuxiliaryControl;
import com.raldefen.realfire.internal.common.CodeEditor;
import com.raldefen.realfire.internal.common.LongTextDialog;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.grid.DatagridConfig;
import com.raldefen.realfire.internal.common.grid.DatagridSelection;
import com.raldefen.realfire.internal.common.grid.DatagridView;
import com.raldefen.realfire.internal.common.grid.MenuRequest;
import com.raldefen.realfire.internal.common.grid.SortState;
import com.raldefen.realfire.internal.common.widgets.DataloadWarningDialog;
import com.raldefen.realfire.internal.common.widgets.ResizableSplitPane;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.SoqlException;
import com.raldefen.realfire.internal.connection.model.RestError;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.realfire.internal.connection.model.query.SoqlField;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryState;
import com.raldefen.realfire.internal.connection.model.sobject.ChildField;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.editor.queryeditor.ExecutionUtils;
import com.raldefen.realfire.internal.editor.queryeditor.model.ScriptExecutionOptions;
import com.raldefen.realfire.internal.event.EventService;
import com.raldefen.realfire.internal.event.EventType;
import com.raldefen.realfire.internal.formula.FormulaEvaluator;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.miscutilities.MiscUtilitiesEditorInput;
import com.raldefen.realfire.internal.model.ParentField;
import com.raldefen.realfire.internal.restclient.HttpErrorException;
import com.raldefen.realfire.internal.actions.ActionsManager;
import com.raldefen.realfire.internal.ui.Refresher;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.view.grid.FormulaDialog;
import com.raldefen.realfire.ui.preferences.Preferences;
import com.raldefen.sfsql.utils.SfSqlUtils;
import com.google.common.collect.Lists;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.nebula.widgets.nattable.sort.SortDirectionEnum;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * The view acts as the SoqlResultController for its own ActionToolbar: the toolbar is handed this
 * instance and calls back into the overridden controller methods below, such as fetchMoreBatches,
 * toggleViewMode, saveChanges and filterRecords.
 */
public class SoqlResultView extends SubscribedPanel implements SoqlResultController{
    // Unique id of this view instance
    private String instanceId = Utils.newUuid();
    /**
     * Starts from the preference value; setNewRecordsInput forces it to true.
     */
    private boolean showFieldInfo = Preferences.isSoqlShowFieldInfo();
    /**
     * Holds at most one entry, because sortColumn clears the list before adding the new key.
     */
    private List<SortState> sortKeys = new ArrayList<>();
    /**
     * Replaced as a whole by applyQueryState and applyRefreshedState, and swapped for a newly
     * constructed copy before each refresh in refreshData.
     */
    private SoqlQueryState queryState;
    /**
     * A non-blank value means the last run failed. It drives the status line, the title,
     * isErrorFree and hasRelatedRecords, and every new run or applied state clears it.
     */
    private String errorMessage;
    private DatagridView dataGrid;
    private SoqlDetailsComposite errorPanel;
    private CodeEditor detailGrid;
    /**
     * Never null once the constructor has run, because a no-op implementation replaces a null
     * argument; markDirty and markClean rely on that.
     */
    private ActionBarHost dirtyListener;
    private AuxiliaryControl auxControl;
    /**
     * True from the start of a run or batch fetch until its callback or error handler runs;
     * isLoading reports it to the toolbar.
     */
    private boolean queryRunning;
    /**
     * Defaults from the stored view-mode preference, but the constructor lets RecordsViewOptions
     * override it.
     */
    private boolean formMode = readViewModePreference();
    /**
     * The row selected in each newly built grid; executeQuery and setQueryAndFilter reset it to 0.
     */
    private int firstRowIndex;
    private boolean dirty;
    /**
     * Set only by setNewRecordsInput. addRow and duplicateRow refuse to work unless it is true.
     */
    private boolean newRecordsMode;
    private boolean needsRefresh;
    private ProgressIndicator progressBar;
    private ResultsHandle fetchHandle;
    /**
     * Lazily parsed from the SOQL by getSelectedChildFields; setting it to null forces a fresh
     * parse for a new query.
     */
    private List<String> selectedChildFields = new ArrayList<>();
    private ActionToolbar actionBar;
    /**
     * When false, toggleViewMode changes the mode without storing it in the preferences.
     */
    private boolean persistViewMode = true;
    private ColumnModel columnModel;
    private DataValueLayer dataValueLayer;
    private SoqlResultTableModel rowModel;
    private RelatedRecordsPanel childRecordsPanel;
    private SashForm splitPane;
    private Label relatedCountLabel;
    private Composite relatedContainer;
    private Consumer<DatagridSelection> layoutListener;
    /**
     * Runs the refresh jobs started by refreshData; isBusy reports its state.
     */
    private Refresher loadJob = new Refresher();
    private SubscribedPanel gridContainer;
    /**
     * The last record filter text, kept even while no grid exists so applyQueryState and
     * applyRefreshedState can apply it again; updateStatus also uses it to choose the filtered
     * count wording.
     */
    private String pendingFilter;
    /**
     * The last field filter text, applied again in the same way as pendingFilter.
     */
    private String pendingFieldFilter;
    private ScriptExecutionOptions executionOptions;
    private RecordsViewOptions viewOptions;
    private Consumer<String> titleListener;
    private String title;
    private String connectionName;
    /**
     * When set through setRefreshCallback, refreshData runs this instead of re-executing the
     * query.
     */
    private Runnable refreshAction;
    private GridModel gridModel;
    /**
     * Only stored and reported back by isPinned; nothing else in this view reads it.
     */
    private boolean pinned;

    /**
     * Builds a view with no title listener.
     */
    public SoqlResultView(Composite parent, ActionBarHost dirtyListener, boolean addActionBar) {
        this(parent, dirtyListener, addActionBar, null);
    }

    /**
     * Delegates with no object name, no menu configurer, read-only off and no parent
     * relationships, then attaches the title listener. No title is announced during construction,
     * so setting the listener last loses nothing.
     */
    public SoqlResultView(Composite parent, ActionBarHost dirtyListener, boolean addActionBar, Consumer<String> titleListener) {
        this(parent, dirtyListener, addActionBar, null, null, false, null);
        this.titleListener = titleListener;
    }

    /**
     * Packs the loose arguments into a RecordsViewOptions and hands over to the main constructor.
     */
    public SoqlResultView(Composite parent, ActionBarHost dirtyListener, boolean addActionBar, String objectName
            , Consumer<MenuBuilder> menuConfigurer
            , boolean readOnly, List<String> parentFieldRelationships) {
        this(parent, new RecordsViewOptions()
                .setParentFieldNames(parentFieldRelationships)
                .setReadOnly(readOnly).setShowActionBar(addActionBar)
                .setObjectName(objectName)
                .setMenuConfigurer(menuConfigurer));
    }

    /**
     * The main constructor. It must settle formMode before creating GridModel, because the model
     * receives the mode as an argument. It then lays out a single column with 3-pixel margins and
     * spacing, prepares an empty query state, and builds the toolbar, if one is wanted, before
     * pushing the toolbar's hide flags into the model.
     */
    public SoqlResultView(Composite parent, RecordsViewOptions viewOptions) {
        super(parent, SWT.NONE);

        this.viewOptions = viewOptions;
        // isFormMode returns a Boolean; null means the options express no choice and the
        // preference value stays.
        if (viewOptions.isFormMode() != null) {
            this.formMode = viewOptions.isFormMode();
        }
        this.gridModel = new GridModel(this, viewOptions, formMode);

        GridLayout layout = new GridLayout(1, false);
        layout.verticalSpacing = 3;
        layout.marginWidth = 3;
        layout.marginHeight = 3;
        layout.horizontalSpacing = 3;
        setLayout(layout);

        this.dirtyListener = dirtyListener == null ? new NoOpSoqlResultView() : dirtyListener;

        queryState = new SoqlQueryState();

        initActionBar();

        // Without a toolbar there are no hide-null, hide-false, hide-system or hide-formula flags
        // to apply, so the model keeps its defaults.
        if (actionBar != null)
            gridModel.applyToolbarState(actionBar.isHideNullFields(), actionBar.isHideBooleanFalseFields()
                , actionBar.isHideSystemFields(), actionBar.isHideFormulaFields());
    }

        /**
         * Creates the toolbar only when the options ask for one, wires it to this controller and
         * sets its initial enabled and disabled action states.
         */
        private void initActionBar() {
            if (viewOptions.isShowActionBar()) {
                this.actionBar = new ActionToolbar(this, viewOptions.getActions(), this, viewOptions);
                actionBar.setController(this);
                actionBar.refreshActionsState();
            }
        }

    /**
     * The free edition always starts in grid mode. Otherwise the stored "soqlDatagrid.viewMode"
     * value is read, with "normal" as the default when it is blank; only "form", in any letter
     * case, selects form mode. For example "Form" gives true, and an unset preference gives
     * "normal" and so false.
     */
    private static boolean readViewModePreference() {
        if (LicenseService.INSTANCE.isFreeEdition())
            return false;

        String mode = Dtils.firstNotBlank(Preferences.getString("soqlDatagrid.viewMode"), "normal");
        return mode.equalsIgnoreCase("form");
    }

    /**
     * Switches the view into entering new records of objectName. The field list is every creatable
     * field, or, for a custom metadata object, its custom fields plus Label and DeveloperName. The
     * supplied records are stripped of their Id and flagged new, so a later save inserts them
     * rather than updating. markDirty comes after applyQueryState because applyQueryState marks
     * the view clean.
     */
    public void setNewRecordsInput(SalesforceConnection connection, String objectName
            , List<SfdcRecord> records) {
        this.showFieldInfo = true;
        // A null query resets the state for the connection without any SOQL to run.
        this.queryState.setNewInput(connection, null);

        SobjectDetails sobject = connection.getObjectDetails(objectName);
        queryState.setSobject(sobject);
        if (sobject.isCustomMetadataObject()) {
            sobject.getFields().stream()
                    .filter(f -> f.isCustom() ||
                            f.getName().equalsIgnoreCase("label") ||
                            f.getName().equalsIgnoreCase("developername"))
                    .forEach(f -> {
                        queryState.addField(f.getName());
                    });
        } else {
            queryState.getSobject().getCreatableFields()
                    .forEach(f -> queryState.addField(f.getName()));
        }

        // Guarantees at least one blank editable row when no records are given.
        if (records == null || records.isEmpty()) {
            records = new ArrayList<>();
            records.add(new SfdcRecord());
        };

        for (SfdcRecord record : records) {
            // Both the Id property and the lower-case "id" value entry are cleared, so copied
            // existing records cannot carry an Id into the insert.
            record.setId(null);
            record.getValues().remove("id");
            record.setNew(true);
            queryState.getRecords().add(record);
        }

        // New-record input is local, so no refresh from the server is pending.
        newRecordsMode = true;
        needsRefresh = false;
        applyQueryState(queryState);
        markDirty();
    }

    /**
     * Shows an already fetched result set without running a query. The state is marked done, so
     * hasMoreRecords reports false. Its columns are derived by SoqlFieldCollector and wrapped as
     * SoqlField objects. With null results only the query and connection are set and an empty grid
     * is built.
     */
    public void setResults(SalesforceConnection connection, String query, SfdcRecordSet results) {
        SoqlQueryState executionState = new SoqlQueryState().setSoql(query);

        if (results != null) {
            executionState.setRecords(results.getRecords())
                    .setSobject(results.getSobject())
                    .setDone(true)
                    .setTotalSize(results.getTotalSize())
                    .setFields(new SoqlFieldCollector(results).collectFields().stream().map(f -> new SoqlField(f)).collect(Collectors.toList()));
            executionState.setFields(new SoqlFieldCollector(executionState).collectFields().stream().map(f -> new SoqlField(f)).collect(Collectors.toList()));
        }
        executionState.setConnection(connection);
        applyQueryState(executionState);
    }

    /**
     * Stamps the connection and query onto a prepared state and displays it without running
     * anything.
     */
    public void setQueryState(SalesforceConnection connection, String query, SoqlQueryState state) {
        applyQueryState(state.setConnection(connection).setSoql(query));
    }

    /**
     * Runs the query with the default batch size and fresh default options, through the same path
     * as executeQuery.
     */
    public void setQuery(SalesforceConnection connection, String query) {
        executeQuery(null, connection, query, query, SoqlQueryState.default_batchsize, new ScriptExecutionOptions());
        needsRefresh = true;
    }

    /**
     * Starts a new query run. A null options object becomes a default one. setNewInput resets the
     * state for the connection and SOQL, and the option flags (deleted rows, Tooling API,
     * pass-through, raw output) are copied onto it. The cached child fields are dropped so they
     * are parsed again from the new SOQL.
     */
    public void executeQuery(String title, SalesforceConnection connection, String connectionName
            , String query, int batchSize, ScriptExecutionOptions executionOptions) {
        this.title = title;
        if (executionOptions == null)
            executionOptions = new ScriptExecutionOptions();
        this.executionOptions = executionOptions;
        this.connectionName = connectionName;
        this.queryState.setNewInput(connection, query);
        this.queryState.setBatchSize(batchSize);
        this.queryState.setIncludeDeleted(executionOptions.isIncludeDeletedRecords());
        this.queryState.setToolingApi(executionOptions.isUseToolingApi());
        this.queryState.setQueryPassThrough(executionOptions.isExecuteDirect());
        this.queryState.setRawOutput(executionOptions.isRawOutput());
        this.firstRowIndex = 0;
        this.needsRefresh = true;
        this.selectedChildFields = null;
        runQuery();
    }

    /**
     * Like executeQuery, but it keeps the current batch size and execution options and passes the
     * filter into the new state. An open fetch handle is closed first, before runQuery replaces
     * the views.
     */
    public void setQueryAndFilter(SalesforceConnection connection, String query, String filter) {
        this.queryState.setNewInput(connection, query, filter);
        this.firstRowIndex = 0;
        this.needsRefresh = true;
        this.selectedChildFields = null;
        if (fetchHandle != null) {
            fetchHandle.close();
            fetchHandle = null;
        }
        runQuery();
    }

    /**
     * The first call with no SOQL yet runs a fresh query. Later calls only swap the SOQL text and
     * refresh while keeping the existing grid, which can prompt the user to discard unsaved edits.
     */
    public void updateSoql(SalesforceConnection connection, String query) {
        if (queryState == null || queryState.getSoql() == null) {
            setQuery(connection, query);
        } else {
            this.queryState.setSoql(query);
            refreshData(false);
        }
    }

    /**
     * Clears any previous error and removes the current widgets before the progress indicator is
     * shown, so the indicator is the only child while the job runs. A success rebuilds everything
     * through applyQueryState. Here -1 takes the place of the remaining-capacity value that batch
     * fetches pass.
     */
    private void runQuery() {
        queryRunning = true;
        errorMessage = null;
        disposeViews();
        showExecuting();

        Utils.scheduleJob(new SoqlQueryJob(queryState, executionOptions
                , -1
                , executionState -> applyQueryState(executionState)
                , error -> handleQueryError(error)));
    }

    /**
     * The indicator gets a null cancel callback, so an initial query offers no cancel.
     * layout(true) is needed for the new indicator to appear.
     */
    private void showExecuting() {
        this.actionBar.setStatus("Executing...");
        progressBar = new ProgressIndicator(this, "Executing Soql..."
            , null);
        layout(true);
    }

    /**
     * Loads more records after the first page. The license checks run on the current record count
     * and the requested page count before any state changes. A page count of 1 or less means a
     * single batch. The indicator's cancel action only sets a flag, so a cancel takes effect
     * between batches, in fetchNextBatch.
     */
    @Override
    public void fetchMoreBatches(int pageCount) {
        LicenseFeatures.INSTANCE.checkRecordLimit(queryState.getRecords().size());
        LicenseFeatures.INSTANCE.checkBatchLimit(pageCount);

        queryRunning = true;
        if (progressBar != null)
            progressBar.dispose();

        // One BatchState object is shared by every chained fetchNextBatch call of this request; it
        // carries the counter, the target count and the cancel flag.
        BatchState batchState = new BatchState();
        batchState.totalBatches = pageCount <= 1 ? 1 : pageCount;
        batchState.currentBatch = 1;

        progressBar = new ProgressIndicator(this
            , batchStatusText(batchState), () -> batchState.cancelled.set(true));
        layout(true);

        if (actionBar != null) {
            actionBar.refreshActionsState();
            actionBar.setStatus(batchStatusText(batchState));
        }
        Utils.scheduleJob(new SoqlQueryJob(queryState, executionOptions
                , remainingRecordCapacity()
                , executionState -> fetchNextBatch(executionState, batchState), error -> handleRefreshError(error)));
    }

        /**
         * The number of records still allowed by the license limit, recomputed before each batch.
         * For example, a limit of 5000 with 2000 records loaded gives a cap of 3000 for the next
         * job.
         */
        private int remainingRecordCapacity() {
            return LicenseFeatures.INSTANCE.getRecordLimit() - queryState.getRecords().size();
        }

        /**
         * A target of 1 or less reads "Fetching next batch". Otherwise the counter is shown, for
         * example "Fetching 2 of 5 batches", and Integer.MAX_VALUE as the target reads "Fetching 2
         * of all batches".
         */
        private String batchStatusText(BatchState state) {
            return state.totalBatches <= 1 ? "Fetching next batch"
                : "Fetching " + state.currentBatch + " of " + 
                    (state.totalBatches == Integer.MAX_VALUE ? "all" : String.valueOf(state.totalBatches)) + " batches";
        }

    /**
     * The callback after each batch. It refreshes the existing grid in place through rebuildLayers
     * instead of rebuilding the widgets, then either finishes or schedules the next batch with the
     * state returned by the previous job.
     */
    private void fetchNextBatch(SoqlQueryState executionState, BatchState batchState) {
        updateStatus();
        refreshActions();

        gridModel.rebuildLayers();
        dataGrid.refreshGrid();

        // Stops when the target count is reached, the server reports no more records, or the user
        // cancelled. With a target of 3, batches 1, 2 and 3 run, and the third callback sees 3 >=
        // 3 and stops.
        if (batchState.currentBatch >= batchState.totalBatches || executionState.isDone() || batchState.cancelled.get()) {
            queryRunning = false;
            refreshActions();
            if (progressBar != null) {
                progressBar.dispose();
                layout(true);
            }
        } else {
            // The counter is raised before the message is built, so the status names the batch
            // about to be fetched.
            batchState.currentBatch++;
            String statusMessage = batchStatusText(batchState);
            progressBar.setMessage(statusMessage);
            if (actionBar != null)
                actionBar.setStatus(statusMessage);
            Utils.scheduleJob(new SoqlQueryJob(executionState, executionOptions
                    , remainingRecordCapacity()
                    , nextState -> fetchNextBatch(nextState, batchState), error -> handleRefreshError(error)));
        }
    }

    /**
     * Takes a completed state and rebuilds the whole result area: gridContainer, then a vertical
     * split pane, then the DatagridView, plus the related pane when the SOQL selects child
     * records. It returns at once if the panel was disposed while the job ran. It marks the view
     * clean, so callers that must stay dirty, such as toggleViewMode and setNewRecordsInput, mark
     * it dirty again afterwards.
     */
    public void applyQueryState(SoqlQueryState executionState) {
        if (isDisposed())
            return;

        queryRunning = false;
        errorMessage = null;
        selectedChildFields = null;

        queryState = executionState;
        // The toolbar hide flags are applied after the state so they filter the new column set.
        gridModel.applyState(executionState);
        gridModel.applyToolbarState(actionBar.isHideNullFields(), actionBar.isHideBooleanFalseFields()
                , actionBar.isHideSystemFields(), actionBar.isHideFormulaFields());
        // Keeps the view options' object name in step with the queried sObject; a state without an
        // sObject clears it.
        viewOptions.setObjectName(executionState.getSobject() == null ? null : executionState.getSobject().getName());

        notifyTitle();
        markClean();
        updateStatus();
        // Old widgets are disposed only after the status and title have been updated from the new
        // state.
        disposeViews();

        gridContainer = new SubscribedPanel(this);

        this.columnModel = null;
        this.dataValueLayer = null;
        this.rowModel = null;

        // The grid sits in the upper part and the related pane in the lower part;
        // setRelatedVisible sets their weights.
        this.splitPane = new ResizableSplitPane(gridContainer, SWT.VERTICAL);
        splitPane.setLayoutData(Utils.fillGridData());
        splitPane.setLayout(Utils.defaultGridLayout());

        // All three layers wrap the same GridModel, so filters, sorting and hidden fields applied
        // to the model show in all of them.
        this.dataValueLayer = new DataValueLayer(gridModel);
        this.rowModel = new SoqlResultTableModel(gridModel);
        this.columnModel = new ColumnModel(gridModel);

        // In this configuration the grid's refresh action is wired to saveChanges, selections
        // drive refreshRelated, and fetching is enabled only where canFetchAll allows it.
        DatagridConfig config  = new DatagridConfig()
                .setConnection(executionState.getConnection())
                .setEditableRule(this.columnModel)
                .setRowDataProvider(this.columnModel)
                .setAlignmentProvider(this.rowModel)
                .setTextProvider(this.dataValueLayer)
                .setMenuPopulator(new SoqlResultMenuPopulator(this, executionState.getConnection(), executionState, columnModel))
                .setSortModel(new ResultSortModel(this))
                .setNullDisplay(Preferences.getSoqlNullString())
                .setRefreshAction(()-> saveChanges())
                .setSelectionListener((r)-> refreshRelated(r))
                .setFilterable(false)
                .setEnabled(canFetchAll(executionState));
        dataGrid = new DatagridView(splitPane, config);
        dataGrid.selectRowAt(firstRowIndex);

        boolean hasRelatedRecords = hasRelatedRecords();

        if (hasRelatedRecords) {
            ensureRelatedPanel();
            setRelatedVisible(true);
            actionBar.setRelatedVisible(true);
        } else {
            actionBar.setRelatedVisible(false);
        }

        gridContainer.layout();
        refreshActions();

        // The pending record and field filters are applied again only now, because filterRecords and
        // filterFields return early while no live grid exists.
        if (Dtils.isNotBlank(pendingFilter))
            filterRecords(pendingFilter, true);

        if (Dtils.isNotBlank(pendingFieldFilter))
            filterFields(pendingFieldFilter, true);

        layout();

        // Reports the server's total size, which may be larger than the number of records loaded
        // so far.
        if (viewOptions.getTotalSizeListener() != null)
            viewOptions.getTotalSizeListener().accept(executionState.getTotalSize());

        // Runs last so it reads the selection of the fully laid-out new grid.
        if (hasRelatedRecords)
            refreshRelated(dataGrid.getSelection());
    }

    /**
     * The lighter path used by refreshData(false). It keeps the existing grid, split pane and
     * related pane, feeds the new state into the model and refreshes, so it needs a live dataGrid.
     * Unlike applyQueryState it leaves the child-field cache and the toolbar hide flags as they
     * are, and it resets the selection to the first cell.
     */
    private void applyRefreshedState(SoqlQueryState executionState) {
        if (isDisposed())
            return;

        queryRunning = false;
        errorMessage = null;

        queryState = executionState;
        gridModel.applyState(queryState);
        dataGrid.refreshGrid();
        dataGrid.setSelection(new DatagridSelection(Dtils.listOf(0), Dtils.listOf(0)));
        viewOptions.setObjectName(executionState.getSobject() == null ? null : executionState.getSobject().getName());

        notifyTitle();
        markClean();
        updateStatus();
        refreshActions();

        if (Dtils.isNotBlank(pendingFilter))
            filterRecords(pendingFilter, true);

        if (Dtils.isNotBlank(pendingFieldFilter))
            filterFields(pendingFieldFilter, true);

        layout();

        if (viewOptions.getTotalSizeListener() != null)
            viewOptions.getTotalSizeListener().accept(executionState.getTotalSize());
    }

        /**
         * Creates the related pane at most once per split pane: a live panel is reused, and a
         * missing or disposed one is rebuilt. It creates the pane inside splitPane, so it can only
         * run after applyQueryState has built the grid. The panel receives the child fields parsed
         * from the SOQL.
         */
        private void ensureRelatedPanel() {
            if (childRecordsPanel != null && !Utils.isDisposed2(childRecordsPanel))
                return;

            Utils.disposeControl(childRecordsPanel);
            this.relatedContainer = new SubscribedPanel(splitPane);
            this.relatedCountLabel = new Label(relatedContainer, SWT.NONE);
            this.childRecordsPanel = new RelatedRecordsPanel(relatedContainer, queryState.getConnection(), queryState,  getSelectedChildFields());
        }

            /**
             * The grid's selection listener. It updates the related pane, for example "Related
             * Records of 3 Parent Records", forwards the selection to the layout listener, and
             * publishes the first selected cell's raw value as a ValueViewer_Value event when the
             * selection has rows and columns.
             */
            private void refreshRelated(DatagridSelection gridResult) {
                if (childRecordsPanel != null) {
                    List<SfdcRecord> selectedRecords = getSelectedRecords();
                    relatedCountLabel.setText("Related Records of " + selectedRecords.size() + " Parent Records");
                    relatedContainer.layout();
                    childRecordsPanel.setRecords(selectedRecords);
                }

                if (layoutListener != null)
                    layoutListener.accept(gridResult);

                if (!gridResult.isRowsOrColumnsEmpty())
                    EventService.INSTANCE.publish(EventType.ValueViewer_Value, getRawCellValue(gridResult.getSelectedColumns().get(0), gridResult.getSelectedRows().get(0)));
            }

    /**
     * Makes the related pane visible and points it at the chosen child relationship for the
     * currently selected records.
     */
    public void showChildRelation(ChildField childField) {
        ensureRelatedPanel();
        setRelatedVisible(true);
        childRecordsPanel.setField(childField);
        childRecordsPanel.setRecords(getSelectedRecords());
    }

    /**
     * The same as showChildRelation, but for a parent lookup relationship.
     */
    public void showParentRelation(ParentField parentField) {
        ensureRelatedPanel();
        setRelatedVisible(true);
        childRecordsPanel.setField(parentField);
        childRecordsPanel.setRecords(getSelectedRecords());
    }

        private void refreshActions() {
            if (actionBar != null)
                actionBar.refreshActionsState();
        }

        /**
         * Count queries return a single number, so they never allow fetching more; any other query
         * depends on the license.
         */
        private boolean canFetchAll(SoqlQueryState executionState) {
            if (executionState.isCountQuery())
                return false;

            return LicenseFeatures.INSTANCE.isBatchFetchAllowed();
        }

    /**
     * Reports an error in the status line when nothing is pending; otherwise it saves with
     * progress.
     */
    @Override
    public void saveChanges() {
        if (!hasUnsavedChanges()) {
            actionBar.setStatusError("No changes have been made");
            return;
        }
        saveRecords(null, true);
    }

    /**
     * Writes pending inserts, then updates, then deletes, each in batches. When the connection
     * asks for it, a warning dialog summarises the counts, for example "2 inserts, 5 updates", and
     * only a return code of 0 continues. Failed records keep their error flags, and the view is
     * marked clean only when no batch reported an error. Exceptions thrown outside the progress
     * run go to Utils.handleError.
     */
    public void saveRecords(IProgressMonitor progressMonitor, boolean withProgress) {
        try {
            SalesforceConnection session = queryState.getConnection();

            List<SfdcRecord> inserts = queryState.getNewRecords();
            List<SfdcRecord> updates = queryState.getUpdatedRecords();
            List<SfdcRecord> deletes = queryState.getDeletedRecords();

            if (deletes.isEmpty() && updates.isEmpty() && inserts.isEmpty()) {
                actionBar.setStatusError("No updates have been made hence nothing to save");
                return;
            }

            if (session.isConfirmDatagridSaves()) {
                List<String> saves = new ArrayList<>();
                if (!inserts.isEmpty())
                    saves.add(inserts.size() + " inserts");

                if (!updates.isEmpty())
                    saves.add(updates.size() + " updates");

                if (!deletes.isEmpty())
                    saves.add(deletes.size() + " deletes");

                String message = "You are trying to save [" + saves.stream().collect(Collectors.joining(", ")) + "], "
                    + "which modifies the data in Org [" + session.getName() + "] "
                    + "Once modified, unless you have a backup, it cannot be reverted.\n\n"
                    + "Are you sure you want continue?";

                DataloadWarningDialog dialog = new DataloadWarningDialog(Utils.getModalShell(), session, "Save Changes to ["+session.getName()+"]?"
                    , message);
                int result = dialog.open();
                if (!Utils.isZero(result))
                    return;
            }

            // Clearing the old errors first makes hasErrors reflect only this save.
            inserts.forEach(s -> s.clearErrors());
            updates.forEach(s -> s.clearErrors());
            deletes.forEach(s -> s.clearErrors());

            Utils.runWithProgress("Saving Changes...", -1, monitor -> {
                AtomicBoolean success = new AtomicBoolean(true);

                // Inserted records that came back with an Id stop being new, and an error-free
                // insert batch flags the view as needing a refresh.
                saveBatches(monitor, inserts, "Inserted", batch -> {
                    session.insertRecords(new SfdcRecordSet(queryState.getSobject(), batch), monitor);
                    for (SfdcRecord insert : batch) {
                        if (Dtils.isNotBlank(insert.getId()))
                            insert.setNew(false);
                    }
                    if (hasErrors(batch)) {
                        success.set(false);
                    } else {
                        needsRefresh = true;
                    }
                });

                saveBatches(monitor, updates, "Updated", batch -> {
                    // Updates and deletes get a NullProgressMonitor, so only the batch sub-task
                    // messages from saveBatches appear.
                    session.updateRecords(new SfdcRecordSet(queryState.getSobject(), batch), new NullProgressMonitor());
                    if (hasErrors(batch))
                        success.set(false);
                });

                saveBatches(monitor, deletes, "Deleted", batch -> {
                    session.deleteRecords(new SfdcRecordSet(queryState.getSobject(), batch), new NullProgressMonitor());
                    if (hasErrors(batch))
                        success.set(false);
                });

                // The saved markers run even when some batches failed; how errored records are
                // kept is decided inside SoqlQueryState.
                queryState.updatesSaved();
                queryState.deletesSaved();
                queryState.insertsSaved();

                gridModel.reloadRecords();
                if (success.get())
                    markClean();

                // The work above runs inside runWithProgress, so the grid and status updates are
                // handed to the UI thread.
                Utils.runInUiThread(() -> {
                    dataGrid.refreshGrid();
                    updateStatus();
                });
            });
        } catch (Exception ex) {
            Utils.handleError(ex);
        }
    }

        /**
         * Splits records into batches sized by the write batch size preference and passes each
         * batch to writer. For example 450 records at 200 per batch become 200, 200 and 50, with
         * sub-tasks "Inserted 0 of 450", "Inserted 200 of 450" and "Inserted 400 of 450". The
         * first batch with an error ends the loop, so later batches are not sent and the closing
         * grid refresh is skipped.
         */
        private void saveBatches(IProgressMonitor monitor, List<SfdcRecord> records
                , String messagePrefix
                , Consumer<List<SfdcRecord>> writer) {
            if (records.isEmpty()) {
                return;
            }

            int stepSize = Dtils.getInt(Preferences.getQueryResultsWriteBatchSize(), 1, 200);
            int progress = 0;
            for (List<SfdcRecord> batch : Lists.partition(records, stepSize)) {
                monitor.subTask(messagePrefix + " " + progress + " of " + records.size() + " Records");
                writer.accept(batch);
                if (hasErrors(batch))
                    return;
                progress += batch.size();
            }

            Utils.runInUiThread(() -> dataGrid.refreshGrid());
        }

            /**
             * True when any record in the batch carries an error flag.
             */
            private boolean hasErrors(List<SfdcRecord> batch) {
                return batch.stream().filter(e -> e.isErrored()).findAny().isPresent();
            }
            
            /**
             * An execution time of 0 counts as unknown and adds nothing; otherwise a formatted
             * duration in square brackets is appended.
             */
            private String executionTimeSuffix() {
                return (queryState != null && queryState.getExecutionTime() != 0) 
                    ? " [" + Utils.formatDurationHuman(queryState.getExecutionTime()) + "]" 
                    : "";
            }

    /**
     * Composes the status line. A count query shows its count. An empty result shows "0 Records".
     * A negative total size shows only the loaded count. Otherwise the wording depends on whether
     * a record filter is active and whether all records are loaded. For example, with 2000 of
     * 10000 loaded and no filter, it shows the two formatted counts, " Records", then " - " with
     * the sObject name and the connection name.
     */
    public SoqlResultView updateStatus() {
        if (actionBar == null)
            return this;

        if (Dtils.isNotBlank(errorMessage)) {
            actionBar.setStatusError("Query Execution Error");
            return this;
        }

        String statusSuffix = "";
        if (queryState != null && queryState.getSobject() != null)
            statusSuffix = " - " + queryState.getSobject().getName() + " - " 
                + queryState.getConnection().getName();

        if (queryState == null) {
            actionBar.setStatus("");
        } else {
            if (queryState.isCountQuery()) {
                actionBar.setStatus("Count is " + queryState.getTotalSize() + statusSuffix + executionTimeSuffix());
            } else if (queryState.getRecords().isEmpty()) {
                if (viewOptions.isNewRecordsOnly()) {
                    actionBar.setStatus("0 Records" + statusSuffix + executionTimeSuffix());
                }
                else
                    actionBar.setStatus("0 Records" + statusSuffix + executionTimeSuffix());
            } else if (queryState.getTotalSize() < 0) {
                actionBar.setStatus(queryState.getRecords().size() + " Records" + statusSuffix + executionTimeSuffix());
            } else {
                String catPrefix =null;
                // With a record filter, the first number is the model's filtered row count, not
                // the number of loaded records.
                if (Dtils.isNotBlank(pendingFilter)) {
                    if (queryState.isDone())
                        catPrefix = Utils.formatLongNumber(getRowCount()) + " of " + queryState.getRecords().size() + " Records";
                    else
                        catPrefix = Utils.formatLongNumber(getRowCount()) + " of " + Utils.formatLongNumber(queryState.getRecords().size())
                            + " (Total " + Utils.formatLongNumber(queryState.getTotalSize()) + ") Records";
                } else {
                    if (queryState.isDone())
                        catPrefix = queryState.getRecords().size() + " Records";
                    else
                        catPrefix = Utils.formatLongNumber(queryState.getRecords().size()) + " of " + Utils.formatLongNumber(queryState.getTotalSize())
                            + " Records";
                }
                actionBar.setStatus(catPrefix + statusSuffix + executionTimeSuffix());
            }
        }

        return this;
    }

        /**
         * The model's count, which reflects the active record filter.
         */
        private long getRowCount() {
            return this.gridModel.getTotalCount();
        }

    /**
     * Puts the view into its error state after a failed run. It returns if the toolbar is already
     * disposed, since the panel is gone. A SystemException goes to the global handler and leaves
     * an empty view. An HTTP error's response body is preferred, and a REST error list is reduced
     * to its first message. Otherwise an error panel shows the message and the query text, taken
     * from the SoqlException when there is one.
     */
    private void handleQueryError(Exception e) {
        if (Utils.isDisposed2(actionBar))
            return;

        queryRunning = false;
        errorMessage = e.getMessage();

        // Overly long SOQL in a request URI is reworded into advice that includes the query length
        // in characters.
        if (errorMessage != null && errorMessage.contains("URI Too Long")) {
            errorMessage = "The query [with " +  queryState.getSoql().length() + " chars] is too long. "
                    + "Please remove few fields and/or try reducing list of values in \"In\" clause and try again.";
        } else {
            if (e instanceof SystemException) {
                Utils.handleError(e);
                disposeViews();
                return;
            } else if (e instanceof HttpErrorException) {
                HttpErrorException he = (HttpErrorException) e;
                errorMessage = he.getResponseBody();

                if (Dtils.isBlank(errorMessage))
                    errorMessage = e.getMessage();

                // "errorCode" marks a JSON list of REST errors, which is parsed so only the first
                // message is shown.
                if (errorMessage.contains("errorCode")) {
                    List<RestError> errors = JsonMapper.INSTANCE.toList(errorMessage, RestError.class);
                    errorMessage = errors.get(0).getMessage().trim();
                }
            }
        }
        errorMessage += "\n";

        actionBar.refreshActionsState();
        actionBar.setStatus("");
        actionBar.setStatusError("Query execution error");
        notifyTitle();

        disposeViews();
        errorPanel = new SoqlDetailsComposite(this, queryState.getConnection(), connectionName
                , e instanceof SoqlException ? ((SoqlException)e).getQueryText() : queryState.getSoql()
                , errorMessage);
        errorPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        layout();
    }

    /**
     * Error handler for batch fetches. It stops the progress display and records the message but
     * keeps the already loaded grid, showing no error panel.
     */
    private void handleRefreshError(Exception e) {
        queryRunning = false;
        updateStatus();
        if (progressBar != null)
            progressBar.dispose();

        errorMessage = e.getMessage();
        if (e instanceof HttpErrorException) {
            HttpErrorException he = (HttpErrorException) e;
            errorMessage = he.getResponseBody();
            if (Dtils.isBlank(errorMessage))
                errorMessage = e.getMessage();
            if (errorMessage != null && errorMessage.contains("errorCode")) {
                List<RestError> errors = JsonMapper.INSTANCE.toList(errorMessage, RestError.class);
                errorMessage = errors.get(0).getMessage().trim();
            }
        }
    }

    /**
     * Disposes every widget built per run and sets each reference to null, so later null checks
     * such as hasGrid and the dataGrid guards see an empty view. The related container and its
     * label are children of splitPane and go with it.
     */
    private void disposeViews() {
        Utils.disposeControl(auxControl);
        auxControl = null;

        Utils.disposeResource(dataGrid);
        dataGrid = null;

        Utils.disposeControl(errorPanel);
        errorPanel = null;

        Utils.disposeControl(detailGrid);
        detailGrid = null;

        Utils.disposeControl(progressBar);
        progressBar = null;

        Utils.disposeControl(childRecordsPanel);
        childRecordsPanel = null;

        Utils.disposeControl(splitPane);
        splitPane = null;

        Utils.disposeControl(gridContainer);
        gridContainer = null;

        if (fetchHandle != null) {
            fetchHandle.close();
            fetchHandle = null;
        }
    }

    /**
     * More records can be fetched only for a non-count query that is not done and has a next page
     * URL.
     */
    @Override
    public boolean hasMoreRecords() {
        if (queryState == null)
            return false;

        if (queryState.isCountQuery() || queryState.isDone() ||  Dtils.isBlank(queryState.getNextPageUrl()))
            return false;

        return true;
    }

    public boolean hasSoql() {
        return Dtils.isNotBlank(this.queryState.getSoql());
    }

    @Override
    public boolean isLoading() {
        return queryRunning;
    }

    @Override
    public void refresh() {
        refreshData(true);
    }

    public void refreshGrid() {
        if (this.dataGrid != null) {
            this.dataGrid.refreshGrid();
        }
    }

    /**
     * Re-runs the current query, first asking to discard any unsaved edits. A refresh callback,
     * when set, replaces the built-in job. A pageReset of true rebuilds the widgets through
     * applyQueryState; false keeps the grid through applyRefreshedState. Both paths send failures
     * to handleQueryError.
     */
    public void refreshData(boolean pageReset) {
        if (hasUnsavedChanges()) {
            boolean confirm = Utils.askQuestion("Discard changes?"
                , "Some of the records updated but not saved yet. Do you want to discard the changes and refresh?");
            if (!confirm)
                return;
        }

        if (refreshAction != null) {
            refreshAction.run();
        } else {
            // The job works on a newly constructed state built from the current one.
            queryState = new SoqlQueryState(queryState);
            actionBar.setStatus("Refreshing...");
            loadJob.run(this, "Refeshing Results...", m -> {
                (pageReset ? new SoqlQueryJob(queryState, executionOptions
                        , -1
                        , executionState -> applyQueryState(executionState)
                        , error -> handleQueryError(error))
                : new SoqlQueryJob(queryState, executionOptions
                        , -1
                        , executionState -> applyRefreshedState(executionState)
                        , error -> handleQueryError(error))).run(m);
            });
        }
    }


    /**
     * True when any record is pending as an insert, update or delete.
     */
    private boolean hasUnsavedChanges() {
        List<SfdcRecord> inserts = queryState.getNewRecords();
        List<SfdcRecord> updates = queryState.getUpdatedRecords();
        List<SfdcRecord> deletes = queryState.getDeletedRecords();

        if (deletes.isEmpty() && updates.isEmpty() && inserts.isEmpty()) {
            return false;
        }
        return true;
    }

    public void showSoql() {
        if (Dtils.isNotBlank(queryState.getSoql()))
            Utils.showInfoWithValue("Soql - Connection: " + this.queryState.getConnection().getName(), queryState.getSoql());
    }

    /**
     * Ready when there is a connection and either SOQL text or, in single-record mode, a record
     * Id.
     */
    @Override
    public boolean isQueryReady() {
        if (queryState.getConnection() != null && (Dtils.isNotBlank(queryState.getSoql())
                || (queryState.isSingleRecordMode() && Dtils.isNotBlank(queryState.getId()))))
            return true;

        return false;
    }

    public boolean isFormMode() {
        return formMode;
    }

    /**
     * Switches between grid and form layout by rebuilding the widgets. In form mode records are
     * columns and in grid mode they are rows, so the selected record's index is read in the
     * current layout and passed into the new grid's selection. Count queries have no layout to
     * switch.
     */
    @Override
    public void toggleViewMode() {
        if (queryState.isCountQuery())
            return;

        int selectedFormColumn = isFormMode() ? this.dataGrid.getSelectedColumn() : this.dataGrid.getSelectedRow();
        setFormMode(!isFormMode());

        if (persistViewMode)
            Preferences.setString("soqlDatagrid.viewMode", isFormMode() ? "form" : "normal");

        // The dirty flag and the highlight option are saved first because applyQueryState resets
        // both.
        boolean dirty = this.dirty;
        boolean showDelta = this.gridModel.isHighlightDifferences();
        applyQueryState(queryState);
        this.gridModel.setHighlightDifferences(showDelta);

        if (dirty)
            markDirty();

        dataGrid.setSelection(new DatagridSelection(Dtils.listOf(selectedFormColumn),  Dtils.listOf(0)));
    }

    /**
     * Computes the differences in a background job, then refreshes the grid on the UI thread; with
     * no grid it does nothing.
     */
    @Override
    public void setHighlightDifferences(boolean highlight) {
        if (this.dataGrid == null)
            return;

        Utils.createJob("Handing Field Diff...", monitor -> {
            gridModel.setHighlightDifferences(highlight);
            Utils.runInUiThread(() -> {
                this.dataGrid.refreshGrid();
            });
        });
    }

    /**
     * Re-reads the four toolbar hide flags into the model in a job and refreshes on the UI thread.
     */
    @Override
    public void applyHiddenFields() {
        if (this.dataGrid == null)
            return;

        Utils.createJob("Toggling Columns...", monitor -> {
            gridModel.applyToolbarState(actionBar.isHideNullFields(), actionBar.isHideBooleanFalseFields()
                    , actionBar.isHideSystemFields(), actionBar.isHideFormulaFields());
            Utils.runInUiThread(() -> {
                this.dataGrid.refreshGrid();
            });
        });
    }

    /**
     * Flags the selected records as deleted. Records without an Id were never saved, so they are
     * dropped from the list outright, while saved ones stay flagged for saveRecords to delete. The
     * dirty state is then recomputed, so deleting only unsaved rows when nothing else is pending
     * leaves the view clean.
     */
    @Override
    public void deleteSelectedRecords() {
        if (getSelectedRecords().isEmpty())
            return;

        for (SfdcRecord row : getSelectedRecords()) {
            row.setDeleted(true);
        }

        queryState.setRecords(queryState.getRecords().stream()
                .filter(e-> Dtils.isNotBlank(e.getId()) || !e.isDeleted())
                .collect(Collectors.toList()));

        markDirty();

        dataGrid.refreshGrid();
        updateStatus();

        if (hasUnsavedChanges())
            markDirty();
        else
            markClean();
    }

    private void markDirty() {
        dirty = true;
        dirtyListener.setDirty(dirty);
    }

    /**
     * An empty selection stands in for a missing grid, so callers need no null check.
     */
    public DatagridSelection getGridResult() {
        if (this.dataGrid == null)
            return new DatagridSelection();

        return this.dataGrid.getSelection();
    }

    /**
     * Empties the record list before disposing the toolbar and the run widgets.
     */
    @Override
    public void dispose() {
        if (queryState != null)
            queryState.getRecords().clear();

        this.actionBar.dispose();
        disposeViews();

        super.dispose();
    }

    public List<SortState> getSortKeys() {
        return sortKeys;
    }

    /**
     * Sorts through the model asynchronously. NONE is sent to the model as ascending, but the
     * stored sort key keeps the requested direction. The single sort key is replaced and the grid
     * redrawn only on success, while the status line is updated either way.
     */
    public void sortColumn(int column, SortDirectionEnum sortDirection, boolean accumulate) {
        actionBar.setStatus("Sorting...");
        this.gridModel.sortColumn(column, sortDirection == SortDirectionEnum.NONE ? SortDirectionEnum.ASC : sortDirection, success -> {
            if (success) {
                sortKeys.clear();
                sortKeys.add(new SortState(column, sortDirection));

                dataGrid.redrawGrid();
            }

            updateStatus();
        });
    }

    public void resetState() {
    }

    /**
     * Clears the pending changes of every record and marks the view clean.
     */
    public void discardChanges() {
        queryState.getRecords().forEach(r -> r.clearChanges());
        dataGrid.redrawGrid();
        markClean();
    }

    private void markClean() {
        dirty = false;
        dirtyListener.setDirty(dirty);
    }

    /**
     * Clears changes only on the selected records and only redraws.
     */
    public void clearChanges() {
        getSelectedRecords().forEach(r -> r.clearChanges());
        dataGrid.redrawGrid();
    }

    /**
     * Validates and stores one edited value. Dotted names are parent relationship fields and are
     * rejected. New rows need a creatable field and existing rows an updatable one. A blank string
     * becomes null. A non-null value for an Id-typed field must be a valid Id. The value is
     * converted to the field type before it is stored and the view is marked dirty.
     */
    public void setRecordValue(SfdcRecord row, String fieldName, Object newValue) {
        SobjectDetails sobject = queryState.getSobject();
        if (fieldName.contains(".")) {
            actionBar.setStatusError("Parent relationship field " + sobject.getName() + "." + fieldName + " cannot be updated!");
            return;
        } else if (row.isNew()) {
            if (!isCreatable(sobject, fieldName)) {
                actionBar.setStatusError("Field " + sobject.getName() + "." + fieldName + " cannot be created!");
                return;
            }
        } else if (!isUpdatable(sobject, fieldName)) {
            actionBar.setStatusError("Field " + sobject.getName() + "." + fieldName + " cannot be updated!");
            return;
        }

        if (newValue instanceof String && Dtils.isBlank(newValue))
            newValue = null;

        if (newValue != null && sobject.getField(fieldName).isTypeSfId() && !Utils.isValidId(TypeUtils.toString(newValue))) {
            actionBar.setStatusError("Value is not a valid Id to set to " + fieldName);
            return;
        }

        row.setNewValue(fieldName, convertValue(newValue, sobject.getField(fieldName)));
        markDirty();
    }

        /**
         * Converts by field type; null and types not listed pass through unchanged. For dates and
         * datetimes the preferred format is put in front of the default list, so it is tried
         * first. For example, a preferred "dd/MM/yyyy" would be tried before any default date
         * format.
         */
        private Object convertValue(Object newValue, SobjectField field) {
            if (newValue == null)
                return newValue;

            if (field.isTypeTextBased()) {
                newValue =  TypeUtils.toString(newValue);
            } else if (field.isTypeDatetime()) {
                List<String> dateFormats = Lists.newArrayList(DateHandler.defaultDateTimeFormats);
                dateFormats.add(0, Preferences.getDatetimeFormat());
                newValue = TypeUtils.toDateTime(newValue, dateFormats);
            } else if (field.isTypeDate()) {
                List<String> dateFormats = Lists.newArrayList(DateHandler.defaultDateFormats);
                dateFormats.add(0, Preferences.getDateFormat());
                newValue = TypeUtils.toDate(newValue, dateFormats, null);
            } else if (field.isTypeBoolean()) {
                newValue = TypeUtils.toBoolean(newValue);
            } else if (field.isTypeDouble()) {
                newValue = TypeUtils.toDouble(newValue);
            } else if (field.isTypeInteger()) {
                newValue = TypeUtils.toInteger(newValue);
            }

            return newValue;
        }

        /**
         * A missing field is never updatable. A field the describe marks non-updatable is still
         * allowed on a custom metadata object when it is custom or is Label or DeveloperName. For
         * example Label on a custom metadata type passes, while a non-updatable standard field on
         * any other object fails.
         */
        private boolean isUpdatable(SobjectDetails sobject, String fieldName) {
            SobjectField field = sobject.getField(fieldName);
            if (field == null)
                return false;

            if (field.isUpdateable() == false
                && (!sobject.isCustomMetadataObject() ||
                    ((!field.isCustom()) &&
                        !field.getName().equalsIgnoreCase("label") &&
                        !field.getName().equalsIgnoreCase("developername")
                        )
                    )    
                )
                return false;

            return true;
        }

        /**
         * Applies the same rule as isUpdatable, using the createable flag.
         */
        private boolean isCreatable(SobjectDetails sobject, String fieldName) {
            SobjectField field = sobject.getField(fieldName);
            if (field == null)
                return false;

            if (field.isCreateable() == false 
                    && (!sobject.isCustomMetadataObject() ||
                        ((!field.isCustom()) &&
                            !field.getName().equalsIgnoreCase("label") &&
                                !field.getName().equalsIgnoreCase("developername")
                            )
                        )    
            )
                return false;

            return true;
        }

    public boolean isDirty() {
        return this.dirty;
    }

    public boolean isShowFieldInfo() {
        return showFieldInfo;
    }

    /**
     * Redraws at once, so it needs a live grid.
     */
    public SoqlResultView setShowFieldInfo(boolean showFieldInfo) {
        this.showFieldInfo = showFieldInfo;
        dataGrid.redrawGrid();
        return this;
    }

    public SobjectDetails getSobject() {
        return queryState.getSobject();
    }

    public boolean isExistingRecordsMode() {
        return !newRecordsMode;
    }

    public boolean isNewRecordsMode() {
        return newRecordsMode;
    }

    /**
     * Inserts a blank new record at the position given by formColumn in form mode or gridColumn in
     * grid mode.
     */
    public void addRow(int formColumn, int gridColumn) {
        if (!newRecordsMode)
            throw new BusinessException("Adding new row is supported only in New Records mode");
        queryState.addRecord(isFormMode() ? formColumn : gridColumn, new SfdcRecord().setNew(true));
        dataGrid.refreshGrid();
        updateStatus();
    }

    public void duplicateRow(int formColumn, int gridColumn) {
        if (!newRecordsMode)
            throw new BusinessException("Adding new row is supported only in New Records mode");

        if (isFormMode())
            queryState.duplicateRow(formColumn);
        else
            queryState.duplicateRow(gridColumn);

        dataGrid.refreshGrid();
        updateStatus();
    }

    public boolean needsRefresh() {
        return needsRefresh;
    }

    /**
     * Related records are offered only for an error-free result with SOQL that selects child
     * records.
     */
    public boolean hasRelatedRecords() {
        if (Dtils.isNotBlank(errorMessage))
            return false;

        if (Dtils.isBlank(queryState.getSoql()))
            return false;

        return queryState.isHasChildRecords();
    }

    /**
     * Parses the SOQL only once per query; the list is cached until a new query sets the field
     * back to null.
     */
    public List<String> getSelectedChildFields() {
        if (selectedChildFields == null) {
            selectedChildFields = SfSqlUtils.parse(queryState.getSoql()).getSelectedChildFields();
        }

        return selectedChildFields;
    }

    /**
     * Requires a known sObject that the describe marks createable.
     */
    public boolean canCreateRecords() {
        if (this.queryState == null
            || this.queryState.getSobject() == null
            || this.queryState.getSobject().isCreateable() == false)
            return false;

        return true;
    }

    /**
     * Builds an Apex variable stem from an sObject name and expects a non-empty name. The first
     * letter is lower-cased, then "__c" and underscores are removed; "My_Object__c" becomes
     * "myObject" and "Account" becomes "account".
     */
    private String toFieldLabel(String fieldName) {
        return fieldName.substring(0, 1).toLowerCase()
            + fieldName.substring(1).replace("__c", "").replace("_", "");
    }

    /**
     * The text is stored before the disposed check, so a grid built later applies it again; the
     * model does the filtering and the callback refreshes the grid.
     */
    @Override
    public void filterFields(String text, boolean force) {
        pendingFieldFilter = text;

        if (Utils.isDisposed2(this.dataGrid))
            return;

        gridModel.filterFields(text, force, () -> dataGrid.refreshGrid());
    }

    /**
     * As with filterFields, the filter is stored first so a rebuilt grid can apply it again.
     */
    @Override
    public synchronized void filterRecords(String text, boolean force) {
        pendingFilter = text;

        if (Utils.isDisposed2(this.dataGrid))
            return;

        // The status is refreshed too, because the filtered count in the status line depends on
        // the record filter.
        gridModel.filterRecords(text, force, () -> {
            dataGrid.refreshGrid();
            updateStatus();
        });
    }

    /**
     * Maps the selection to records: selected columns in form mode, selected rows in grid mode.
     * Negative indices are skipped, and the order follows the selection.
     */
    public List<SfdcRecord> getSelectedRecords() {
        DatagridSelection result = getGridResult();
        if (!result.hasSelection())
            return new ArrayList<>();

        List<SfdcRecord> rows = new ArrayList<>();
        List<Integer> selected = isFormMode() ? result.getSelectedColumns() : result.getSelectedRows();
        for (int i = 0; i < selected.size(); i++) {
            if (selected.get(i) >= 0) {
                SfdcRecord row = gridModel.getRecordAt(selected.get(i));
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * Builds a SELECT for the given Ids on the current sObject and runs it in a new result view.
     */
    public void openQueryEditor(List<String> ids) {
        String soql = ExecutionUtils.buildSelectForIds(queryState.getSobject(), ids);
        ExecutionUtils.runSoqlFromSource(null, queryState.getConnection(), soql, soql, new ScriptExecutionOptions(), null);
    }

    /**
     * Negative indices give null; note that the model takes the column before the row.
     */
    public Object getCellValue(int gridRowIndex, int columnIndex) {
        if (gridRowIndex < 0 || columnIndex < 0)
            return null;

        return this.gridModel.getValueAt(columnIndex, gridRowIndex);
    }

    public SobjectField getCellField(int gridRowIndex, int columnIndex) {
        if (gridRowIndex < 0 || columnIndex < 0)
            return null;

        return this.gridModel.getFieldAt(gridRowIndex, columnIndex);
    }

    public SoqlQueryState getQueryState() {
        return this.queryState;
    }

    public void reloadGrid() {
        this.dataGrid.refreshGrid();
        gridModel.applyState(this.queryState);
    }

    /**
     * With no split pane there is nothing to resize. A visible pane with a paid license gets
     * weights 1:3, so the grid takes a quarter of the height; otherwise 1:0 collapses the related
     * pane.
     */
    @Override
    public void setRelatedVisible(boolean visibleRelated) {
        if (this.splitPane == null)
            return;
        
        this.actionBar.setRelatedVisible(visibleRelated);
        
        if (visibleRelated && LicenseService.INSTANCE.isPaid())
            this.splitPane.setWeights(new int[] {1,3});
        else
            this.splitPane.setWeights(new int[] {1,0});
        
        this.splitPane.layout();
    }

    public SoqlResultView setPersistViewMode(boolean persistViewMode) {
        this.persistViewMode = persistViewMode;
        return this;
    }

    /**
     * Only updates the flag and the model; toggleViewMode is what rebuilds the widgets.
     */
    public SoqlResultView setFormMode(boolean formMode) {
        this.formMode = formMode;
        this.gridModel.setFormMode(formMode);
        return this;
    }

    public void openIdsInEditor(List<String> ids) {
        ActionsManager.INSTANCE.openIdsInEditor(queryState.getConnection(), ids);
    }

    /**
     * The dataset name is not used; the configured menu callback fills the menu.
     */
    @Override
    public void fillDatasetMenu(String datasetName, MenuBuilder menuBuilder) {
        viewOptions.getMenuConfigurer().accept(menuBuilder);
    }

    @Override
    public boolean isErrorFree() {
        return Dtils.isBlank(errorMessage);
    }

    @Override
    public boolean hasGrid() {
        return dataGrid != null ? true : false;
    }
    
    @Override
    public boolean isBusy() {
        return this.loadJob.isBusy();
    }

    public ActionToolbar getActionBar() {
        return actionBar;
    }

    /**
     * Copies Apex code for the selected records to the clipboard. Insert and update build one
     * constructor call per record with its sorted name = value lines, followed by an insert or
     * update statement. Delete builds a single delete over a SELECT of the selected Ids. Nothing
     * is generated unless the sObject is createable and some records are selected.
     */
    public void applyRecordAction(DmlOperation action) {
        if (getGridResult() == null || !canCreateRecords())
            return; 

        List<SfdcRecord> records = getSelectedRecords();
        if (records.isEmpty())
            return;

        List<String> output = new ArrayList<>();
        SobjectDetails sobject = queryState.getSobject();

        if (action != DmlOperation.delete) {
            int index = 0;
            for (SfdcRecord sfrow : records) {
                index++;
                output.add("");
                List<String> lines = new ArrayList<>();

                // Unknown fields and null values are skipped. Inserts also skip non-creatable and
                // audit fields, while updates keep the Id but skip non-updatable and audit fields.
                sfrow.getValues().forEach((fieldName, fieldValue) -> {
                    Object value = fieldValue == null ? null : fieldValue.getValue();

                    SobjectField field = sobject.getField(fieldName);
                    if (field == null || value == null)
                        return;

                    if (action == DmlOperation.insert) {
                        if (field.isCreateable() == false || field.isAuditField())
                            return;
                    }

                    if (action == DmlOperation.update) {
                        if (field.isId()) {
                            // Allow id in update
                        } else if (field.isUpdateable() == false || field.isAuditField()) {
                            return;
                        }
                    }

                    String prefix = "    " + field.getName() + " = ";

                    String line;
                    if (field.isTypeDatetime()) {
                        // Datetimes are rendered in UTC in the "yyyy-MM-dd HH:mm:ss" form that
                        // Apex DateTime.valueOfGmt parses; dates use "yyyy-MM-dd" for
                        // Date.valueOf.
                        line = prefix +  " DateTime.valueOfGmt('"+ DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.of("Z")).format(TypeUtils.toDateTime(value)) + "')";
                    } else if (field.isTypeDate()) {
                        line = prefix + " Date.valueOf('" +  DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneId.of("Z")).format(TypeUtils.toDate(value)) + "')";
                    } else if (field.isTypeBoolean() || field.isTypeNumberBased()) {
                        line = prefix + value;
                    } else {
                        // Escape backslashes and quotes so the value stays a single Apex string literal
                        line = prefix + "'" + value.toString().replace("\\", "\\\\").replace("'", "\\'").replaceAll("\n", "\\\\n") + "'";
                    }

                    lines.add(line);
                });

                // Every line starts with four spaces and the field name, so the sort orders the
                // fields by name.
                Collections.sort(lines);

                // Records are numbered from 1, so the first Account becomes account1 and the code
                // reads "Account account1 = new Account(" followed by the lines joined with
                // commas.
                String instanceName = toFieldLabel(sobject.getName()) + index;
                output.add(sobject.getName() + " " + instanceName + " = new " + sobject.getName() + "(");
                output.add(Dtils.join(lines, ",\n"));
                output.add(");");
                output.add(action == DmlOperation.insert 
                        ? "insert " + instanceName + ";" 
                        : "update " + instanceName + ";");
            }
        } else {
            // Records without an Id are left out, and each Id is quoted on its own line inside the
            // in-list.
            List<String> ids = records.stream().filter(e -> Dtils.isNotBlank(e.getId())).map(e -> e.getId()).collect(Collectors.toList());
            output.add("delete [select id from " + sobject.getName() + " where id in " + Dtils.join(ids
                    , "(\n    '"
                    , "',\n    '"
                    , "'\n)];"));
        }

        if (!output.isEmpty()) {
            String result = output.stream().collect(Collectors.joining("\n"));
            Utils.copyToClipboard(result.trim());
        }
    }

    /**
     * Copies the selected records as "Field: value" lines, with a blank line before each record.
     * Unknown fields and null values are skipped, datetimes follow the preferred format, and the
     * final trim drops the leading blank line.
     */
    public void copyAsText() {
        DatagridSelection result = getGridResult();
        if (result == null || !result.hasSelection())
            return; 

        List<SfdcRecord> records = getSelectedRecords();
        if (records.isEmpty())
            return;

        List<String> output = new ArrayList<>();

        SobjectDetails sobject = queryState.getSobject();
        for (SfdcRecord sfrow : records) {
            output.add("");
            sfrow.getValues().forEach((fieldName, fieldValue) -> {
                SobjectField field = sobject.getField(fieldName);
                Object value = null;
                if (field != null && (value = fieldValue == null ? fieldValue : fieldValue.getValue()) != null) {
                    String displayValue = null;
                    if (field.isTypeDatetime()) {
                        displayValue = Utils.formatDatetimePreference(TypeUtils.toDateTime(value));
                    } else if (field.isTypeDate()) {
                        displayValue = Utils.formatDate(TypeUtils.toDate(value));
                    } else {
                        displayValue = value.toString();
                    }
                    output.add(field.getName() + ": " + displayValue);
                }
            });
        }

        Utils.copyToClipboard(Dtils.join(output, "\n").trim());
    }

    public void copySoql() {
        if (Dtils.isNotBlank(queryState.getSoql())) {
            Utils.copyToClipboard(queryState.getSoql());
        }
    }

    /**
     * Copies the selected cells as a plain-text table. Each header is the data layer's value at
     * row 0 of the selected column. The width is the grid's pixel width at index column + 1
     * divided by 6, at least 10; 180 pixels gives 30 characters and 42 pixels gives 10.
     */
    public void copyAsTable() {
        DatagridSelection result = getGridResult();
        if (result == null || !result.hasSelection())
            return; 

        TextTableExportOptions options = new TextTableExportOptions();
        options.setStyle(TextTableExportStyle.CLASSIC);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        TextTableExporter exporter = new TextTableExporter(options, baos);
        exporter.getOptions().setPrintHeaders(true);
        exporter.getOptions().setLineSeparator(LineSeparatorType.NATIVE);

        List<Column> columns = new ArrayList<>();
        for (int i = 0; i < result.getSelectedColumns().size(); i++) {
            columns.add(new StringColumn(TypeUtils.toString(dataValueLayer.getDataValue(result.getSelectedColumns().get(i), 0)), Math.max(10, dataGrid.getColumnWidth(result.getSelectedColumns().get(i) + 1)/6)));
        }
        exporter.addColumns(columns.toArray(new StringColumn[columns.size()]));

        for (int r = 0; r < result.getSelectedRows().size(); r++) {
            List<Object> values = new ArrayList<>();
            for (int c = 0; c < result.getSelectedColumns().size(); c++) {
                values.add(TypeUtils.toString(gridModel.getValueAt(result.getSelectedColumns().get(c), result.getSelectedRows().get(r))));
            }
            exporter.addRow(values.toArray());
        }

        exporter.finishExporting();

        // The table is rendered into a byte buffer, then decoded as UTF-8 and trimmed.
        Utils.copyToClipboard(new String(baos.toByteArray(), StandardCharsets.UTF_8).trim());
    }

    /**
     * Quotes the non-blank selected cell texts and lays them out five per line, the lines joined
     * by ",\n"; seven Ids give one line of five and one of two.
     */
    public void copyIdList() {
        List<List<String>> partition = Utils.partition(getCellTexts().stream().filter(e -> Dtils.isNotBlank(e)).map(e -> Utils.quoteString(e)).collect(Collectors.toList()), 5);
        Utils.copyToClipboard(partition.stream().map(e -> Dtils.join(e, ", ")).collect(Collectors.joining(",\n")));
    }

        /**
         * Cells showing the configured null display string count as null, like genuinely null
         * cells.
         */
        private List<String> getCellTexts() {
            return this.dataGrid.getSelectedCells().stream()
                .map(e -> {
                    if (e.getDataValue() == null || e.getDataValue().equals(Preferences.getSoqlNullString()))
                        return null;

                    return e.getDataValue().toString();
                }).collect(Collectors.toList());
        }
    
    public void copyAsJson() {
        Utils.copyToClipboard(JsonMapper.INSTANCE.toJson(getCellTexts()));
    }

    /**
     * Shows every selected cell's text, separated by blank lines, titled with the field of the
     * clicked cell when known.
     */
    public void showFieldValues(MenuRequest request) {
        SobjectField field = getCellField(request.getRow(), request.getColumn());
        Utils.showInfoWithValue((field == null ? "" : field.getName() + " - ") + "Value",
                Dtils.join(getCellTexts(), "\n\n"));
    }

    /**
     * Re-runs the same SOQL and execution options against another connection, connecting first if
     * needed.
     */
    @Override
    public void runInConnection(SalesforceConnection connection) {
        if (Dtils.isNotBlank(queryState.getSoql())) {
            ExecutionUtils.runSoqlFromSource(null, connection.connectIfNeeded(), connectionName, queryState.getSoql(), executionOptions, Utils.newUuid());
        }
    }

    /**
     * Space-joins the selected cells' values, writing "null" for missing ones;
     * openSelectedIdsInEditor extracts Ids from this text.
     */
    public String getRowValues() {
        return dataGrid.getSelectedCells().stream()
            .map(e -> {
                if (e.getDataValue() == null)
                    return "null";

                return e.getDataValue().toString();
            }).collect(Collectors.joining(" "));
    }

    public void openSelectedIdsInEditor() {
        ActionsManager.INSTANCE.openIdsInEditor(queryState.getConnection(), Utils.extractIdentifiers(getRowValues()));
    }

    private void notifyTitle() {
        if (titleListener != null)
            titleListener.accept(buildTitle(true).toString());
    }

    /**
     * Joins the title part with the sObject and connection names, then strips leading "-" and
     * space characters. With no title, appendResult true, Account and a connection named Dev, the
     * result is "Soql Result - Account - Dev". With appendResult false the text starts " -
     * Account", which trims and strips down to "Account - Dev".
     */
    public String buildTitle(boolean appendResult) {
        StringBuilder builder = new StringBuilder();

        if (errorMessage != null) {
            builder.append("Soql Error");
        } else {
            builder.append(Dtils.firstNotBlank(title, (appendResult ? "Soql Result" : "")));
        }

        if (queryState.getSobject() != null)
            builder.append(" - ").append(queryState.getSobject().getName());

        if (queryState.getConnection() != null)
            builder.append(" - ").append(queryState.getConnection().getName());

        return StringUtils.stripStart(builder.toString().trim(), "- ");
    }

    /**
     * Each selected column becomes a Field named by its SOQL response name.
     */
    public List<Field> getFieldsForSelection() {
        return getGridResult().getSelectedColumns().stream()
            .map(e -> new Field(this.gridModel.getSoqlFieldAt(e).getSoqlResponseName()))
            .collect(Collectors.toList());
    }

    /**
     * Looks the describe field up by the column's grid name, so the result is null for columns
     * without a match.
     */
    public SobjectField getSobjectFieldAt(int column) {
        SoqlField soqlField = this.gridModel.getSoqlFieldAt(column);
        return queryState.getSobject().getField(soqlField.getSoqlGridColumnName()); 
    }

    public void applyAction(ApplyScope applyScope, FieldAction action) {
        applyActionWithValue(applyScope, action, null);
    }

    /**
     * Applies one value to every selected cell. The value is computed first, so a new_value dialog
     * appears before any cell changes. Formula and replace actions hand off to their own dialogs.
     * Otherwise selected_blanks touches only null cells and selected_nonblanks only non-null ones;
     * append and remove edit a semicolon-separated list, and every other scope sets the value
     * outright. The grid is redrawn at the end.
     */
    public void applyActionWithValue(ApplyScope applyScope, FieldAction action, Object extraValue) {
        Object newValue = action == FieldAction.specified_value ? extraValue : computeActionValue(action);

        if (action == FieldAction.formula) {
            updateFieldsInSelection(applyScope);
        } else if (action == FieldAction.replace_string) {
            replaceInSelection(applyScope);
        } else {
            getGridResult().getSelectedRows().forEach(r-> {
                getGridResult().getSelectedColumns().forEach(c-> {
                    Object currentValue = getRawCellValue(c, r);

                    if (applyScope == ApplyScope.selected_blanks && currentValue != null)
                        return;

                    if (applyScope == ApplyScope.selected_nonblanks && currentValue == null)
                        return;

                    if (applyScope == ApplyScope.selected_all) {
                        setCellValue(c, r, newValue);
                    } else if (applyScope == ApplyScope.append) {
                        setCellValue(c, r, appendValue(currentValue, newValue));
                    } else if (applyScope == ApplyScope.remove) {
                        setCellValue(c, r, removeValue(currentValue, newValue));
                    } else {
                        setCellValue(c, r, newValue);
                    }
                });
            });
        }

        dataGrid.redrawGrid();
    }

        /**
         * Finds and replaces across the selected cells after a dialog, which must return 0 to
         * continue. The search text is matched literally, not as a regular expression. All scopes
         * replace the same way apart from the blank or non-blank filter, and a summary reports how
         * many cells matched.
         */
        private void replaceInSelection(ApplyScope applyScope) {
            FindReplaceDialog dialog = new FindReplaceDialog(Utils.getModalShell(), null);
            if (!Utils.isZero(dialog.open()))
                return;

            String regex = dialog.getSearchText();
            String replace = dialog.getReplaceText();
            AtomicInteger replaceCount = new AtomicInteger();

            getGridResult().getSelectedRows().forEach(r-> {
                getGridResult().getSelectedColumns().forEach(c-> {
                    Object currentValue = getRawCellValue(c, r);

                    if (applyScope == ApplyScope.selected_blanks && currentValue != null)
                        return;

                    if (applyScope == ApplyScope.selected_nonblanks && currentValue == null)
                        return;

                    if (applyScope == ApplyScope.selected_all) {
                        setCellValue(c, r, replaceIn(currentValue, regex, replace, replaceCount));
                    } else if (applyScope == ApplyScope.append) {
                        setCellValue(c, r, replaceIn(currentValue, regex, replace, replaceCount));
                    } else if (applyScope == ApplyScope.remove) {
                        setCellValue(c, r, replaceIn(currentValue, regex, replace, replaceCount));
                    } else {
                        setCellValue(c, r, replaceIn(currentValue, regex, replace, replaceCount));
                    }
                });
            });

            if (replaceCount.get() == 0)
                Utils.showWarning("No Matches Found", "Search string ["+ regex +"] is not found in any of the cells");
            else
                Utils.showInfo("Replace Result", "Search string ["+ regex +"] is replaced with [" + replace + "] in "+ replaceCount.get() +" cells");
        }

            /**
             * Counts a cell once, however many matches it holds, and replaces every occurrence;
             * "a-b-c" with "-" to "+" gives "a+b+c" and adds 1. Null stays null.
             */
            private Object replaceIn(Object currentValue, String regex, String replace, AtomicInteger replaceCount) {
                if (currentValue == null)
                    return null;

                if (TypeUtils.toString(currentValue).contains(regex))
                    replaceCount.incrementAndGet();

                return StringUtils.replace(TypeUtils.toString(currentValue), regex, replace, Integer.MAX_VALUE);
            }

    /**
     * Adds a value to a semicolon-separated list, passes the list through Dtils.dedupe, and trims
     * stray separators. With a null current value the split gives [""], so the join yields ";C",
     * which is stripped to "C".
     */
    private String appendValue(Object currentValue, Object newValue) {
        List<String> splits = new ArrayList<>(Arrays.asList(String.valueOf(Dtils.firstNotNull(currentValue, "")).split(";")));
        splits.add(String.valueOf(newValue));

        return Dtils.stripSuffix(Dtils.stripPrefix(Dtils.join(Dtils.dedupe(splits), ";"), ";"), ";");
    }

    /**
     * Drops every entry equal to the value, ignoring case, then trims stray separators; "A;b;C"
     * with "B" gives "A;C".
     */
    private String removeValue(Object currentValue, Object newValue) {
        return Dtils.stripSuffix(Dtils.stripPrefix(Dtils.join(Dtils.dedupe(
                    Arrays.asList(String.valueOf(Dtils.firstNotNull(currentValue, "")).split(";")).stream()
                        .filter(e -> !Dtils.equalsIgnoreCase(e, String.valueOf(newValue)))
                        .collect(Collectors.toList())), ";"), ";"), ";");
    }

    /**
     * Runs a formula over the selected columns. Columns whose fields are missing or non-updatable
     * are dropped, and a BusinessException is thrown if none remain. The dialog previews every
     * SOQL field of the selected records, and a cancel throws UserCanceledException. Each selected
     * record then gets the formula result for each remaining field, within the blank or non-blank
     * scope.
     */
    private void updateFieldsInSelection(ApplyScope applyScope) {
        List<Field> fields = getFieldsForSelection();
        List<Field> updatable = fields.stream().filter(e -> {
            SobjectField sobjectField = queryState.getSobject().getField(e.getName());
            return sobjectField == null || sobjectField.isUpdateable() == false ? false : true;
        }).collect(Collectors.toList());

        if (updatable.isEmpty())
            throw new BusinessException("All selected Fields " + Dtils.mapValues(fields, e -> e.getName()) + " are non-updatable. "
                + "Please select one or more Fields which are updatable and try again."); 

        List<Field> fieldList = Dtils.mapValues(this.gridModel.getSoqlFields(), e -> new Field(e.getSoqlResponseName()));
        List<Map<String, Object>> rowsList = Dtils.mapValues(getSelectedRecords(), row -> getValuesByField(fieldList, row));

        FormulaDialog dialog = new FormulaDialog(Utils.getModalShell(), updatable, rowsList);
        if (!Utils.isZero(dialog.open()))
            throw new UserCanceledException();

        String formula = dialog.getFormula();

        getSelectedRecords().forEach(row -> {
            Map<String, Object> values = getValuesByField(updatable, row);
            for (Field field : updatable) {
                Object currentValue = values.get(field.getName());
                
                if (applyScope == ApplyScope.selected_blanks && currentValue != null)
                    continue;

                if (applyScope == ApplyScope.selected_nonblanks && currentValue == null)
                    continue;

                row.updateField(field.getName(), FormulaEvaluator.instance.evaluate(formula, values, field, values.get(field.getName())));
            }
        });
    }

        /**
         * The map ignores case, so the formula and the scope checks find values whatever letter
         * case the field names use.
         */
        private Map<String, Object> getValuesByField(List<Field> fields, SfdcRecord row) {
            Map<String, Object> values = Dtils.newMapIgnoreCase();
            for (Field field : fields) {
                Object value = row.getValue(field.getName());
                values.put(field.getName(), value);
            }

            return values;
        }

    /**
     * The model takes the column before the row.
     */
    private Object getRawCellValue(int gridColumn, int gridRow) {
        return this.gridModel.getValueAt(gridColumn, gridRow);
    }

    private void setCellValue(int gridColumn, int gridRow, Object newValue) {
        this.gridModel.setValueAt(gridColumn, gridRow, newValue);
    }

    /**
     * Resolves the value an action sets. Date and time come from the system clock when called, and
     * user details come from the connection's active session. set_null, formula and replace_string
     * give null. new_value asks in a dialog and throws UserCanceledException on cancel. Any other
     * action throws a RuntimeException.
     */
    private Object computeActionValue(FieldAction action) {
        switch (action) {
        case current_datetime:
            return ZonedDateTime.now();
        case current_date:
            return LocalDate.now();
        case current_user_id:
            return this.queryState.getConnection().getActiveSession().getUserId();
        case current_user_username:
            return this.queryState.getConnection().getActiveSession().getUsername();
        case current_user_email:
            return this.queryState.getConnection().getActiveSession().getEmail();
        case set_null:
        case formula:
        case replace_string:
            return null;
        case set_true:
            return true;
        case set_false:
            return false;
        case new_value:
            LongTextDialog dialog = new LongTextDialog(Utils.getModalShell(), "Enter New Value"
                    , "Enter new value to be set", "", true);
            if (!Utils.isZero(dialog.open()))
                throw new UserCanceledException("");

            return dialog.getText();
        default:
            break;
        }

        throw new RuntimeException("Action " + action + " is not supported");
    }

    public void copyCellValue(MenuRequest request) {
        Utils.copyToClipboard(this.gridModel.getCellText(request.getRow(), request.getColumn()));
    }

    /**
     * Replaces the built-in re-execution in refreshData; the discard prompt still runs first.
     */
    public SoqlResultView setRefreshCallback(Runnable runnable) {
        this.refreshAction = runnable;
        return this;
    }

	/**
	 * Empties the records without touching the dirty flag and refreshes the grid when one exists.
	 */
	public void clearRecords() {
		this.queryState.setRecords(new ArrayList<>());
		if (this.dataGrid != null)
			this.dataGrid.refreshGrid();
	}

    public int getColumnCount() {
        return this.gridModel.getColumnFields().size();
    }

    /**
     * Opens the widgeted editor command with the selected cell texts, one per line, for the
     * current connection.
     */
    public void openWidgetedEditor(MenuRequest request) {
        Utils.executeCommandWithData("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor",
           new MiscUtilitiesEditorInput(queryState.getConnection(), Dtils.join(getCellTexts(), "\n")));
    }

    @Override
    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public boolean isPinned() {
        return pinned;
    }
}
