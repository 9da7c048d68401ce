/*
 * Shows records from a SOQL query, a fetched record set or a batch of new records in an editable
 * grid, and writes edits back to the org. A query runs in the background through QueryLoader, and
 * its success callback setQueryState rebuilds the whole UI: it disposes the previous views, then
 * builds either a form view (records as columns, fields as rows) or a normal grid over the shared
 * SoqlQueryState, and then reapplies the child-record panel, search and column filter. Edits,
 * inserts and deletions live on the SfdcRecord objects inside that state, and the dirty flag
 * mirrors them to the ActionBarHost. Saving asks the user to confirm and then sends inserts,
 * updates and deletes in batches. Most actions read the grid selection and map its row or column
 * indexes to record indexes according to form mode.
 */
package com.raldefen.realfire.internal.view.grid;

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
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.ContentPanel;
import com.raldefen.realfire.internal.common.InputDialog;
import com.raldefen.realfire.internal.common.TextFilter;
import com.raldefen.realfire.internal.common.Overlay;
import com.raldefen.realfire.internal.common.grid.CellPosition;
import com.raldefen.realfire.internal.common.grid.GridBuilder;
import com.raldefen.realfire.internal.common.grid.GridController;
import com.raldefen.realfire.internal.common.grid.GridSelection;
import com.raldefen.realfire.internal.common.grid.SortState;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.common.widgets.ConfirmationDialog;
import com.raldefen.realfire.internal.common.widgets.ResizableSplitPane;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.SoqlException;
import com.raldefen.realfire.internal.connection.model.ListView;
import com.raldefen.realfire.internal.connection.model.ListViews;
import com.raldefen.realfire.internal.connection.model.RestError;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.realfire.internal.connection.model.query.SoqlField;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryState;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.editor.queryeditor.ExecutionUtils;
import com.raldefen.realfire.internal.editor.queryeditor.QueryEditorLauncher;
import com.raldefen.realfire.internal.editor.queryeditor.model.ScriptExecutionOptions;
import com.raldefen.realfire.internal.ui.Refresher;
import com.raldefen.realfire.internal.actions.ActionsManager;
import com.raldefen.realfire.internal.focus.UiHelper;
import com.raldefen.realfire.internal.formula.FormulaEvaluator;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.restclient.HttpErrorException;
import com.raldefen.realfire.internal.savedscripts.SavedScriptManager;
import com.raldefen.realfire.internal.savedscripts.model.SavedScript;
import com.raldefen.realfire.internal.view.soqlresult.ActionBarHost;
import com.raldefen.realfire.internal.view.soqlresult.ApplyScope;
import com.raldefen.realfire.internal.view.soqlresult.DmlOperation;
import com.raldefen.realfire.internal.view.soqlresult.FieldAction;
import com.raldefen.realfire.internal.view.soqlresult.NoOpSoqlResultView;
import com.raldefen.realfire.internal.view.soqlresult.SoqlDetailsComposite;
import com.raldefen.realfire.internal.view.soqlresult.SoqlFieldCollector;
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
 * Acts both as the container for the result controls and as the ResultsViewActions callback that
 * its ActionsBar is given.
 */
public class SoqlResultsView extends SubscribedComposite implements ResultsViewActions {

	private String defaultPlaceholder = UiHelper.currentContextId();
	/**
	 * Starts from the preference; showNewRecords forces it on so field details are visible while
	 * entering data.
	 */
	private boolean showFieldInfo = Preferences.isSoqlShowFieldInfo();
	
	/**
	 * Holds at most one entry, which sortByColumn replaces after each successful sort.
	 */
	private List<SortState> sortStates = new ArrayList<>();

	// Current query
	private SoqlQueryState queryState;
	/**
	 * A non-blank value means the last query failed. hasChildRecords, isErrorFree,
	 * updateStatusText and getTitle all read it, and startQuery and setQueryState clear it.
	 */
	private String errorMessage;

	// UI Controls
	private GridController grid;
	private SoqlDetailsComposite errorPanel;
	
	private Overlay overlay;
	/**
	 * Never null after construction, because a null host is replaced by a no-op implementation.
	 */
	private ActionBarHost dirtyListener;

	private ContentPanel contentPanel;
	/**
	 * True from startQuery or fetchMoreBatches until setQueryState, the last fetchNextBatch step
	 * or one of the error handlers resets it.
	 */
	private boolean loading;

	/**
	 * Form mode transposes the grid, so record indexes become column indexes and field indexes
	 * become row indexes throughout this class.
	 */
	private boolean formMode = isFormModeDefault();
	
	/**
	 * Reset to 0 for each new query and handed to the grid only in normal mode.
	 */
	private int currentBatch;
	private boolean dirty;
	/**
	 * Set only by showNewRecords; addNewRow and duplicateRow refuse to run unless it is true.
	 */
	private boolean newRecordsMode;

	private boolean queryExecuted;

	private ExecutionProgressBar progressIndicator;
	/**
	 * Non-blocking child-records dialog; reloadQuery and disposeViews close it because it shows
	 * records of the state being replaced.
	 */
	private ChildRecordsDialog searchDialog;

	/**
	 * Child relationship fields parsed from the SOQL. Null means not parsed yet; runQuery and
	 * reloadQuery reset it so the new query is parsed again.
	 */
	private List<String> selectedChildFields;
	private ActionsBar actionsBar;

	/**
	 * Holds the current search pattern; its isChanged check lets applySearch skip work when the
	 * pattern is the same.
	 */
	private TextFilter highlighter = new TextFilter(true);
	private int searchMatchCount;
	/**
	 * Cancellation token of the running search; each new search sets the previous token so an
	 * older background search stops.
	 */
	private AtomicBoolean searchCancelled;
	private boolean persistViewMode = true;

	/**
	 * Normal mode uses gridView, gridLayer and formView, while form mode uses recordsLayer,
	 * valueLayer and childLayer; after setQueryState only the set for the current mode is
	 * non-null.
	 */
	private RecordGridProvider gridView;
	private FormView formView;
	private ReadOnlyGridView gridLayer;
	private TransposedGridProvider recordsLayer;
	private ValueLayer valueLayer;
	private ChildLayer childLayer;

	private ChildRelationTabs childRecordsPanel;
	private SashForm splitter;
	private Label childCountLabel;
	private Composite childContainer;
	private Consumer<GridSelection> selectionListener;
	/**
	 * Runs refreshRecords in the background; isBusy reports only this job.
	 */
	private Refresher refreshJob = new Refresher();
	private SubscribedComposite resultsPanel;
	/**
	 * searchText and columnFilter are kept so that setQueryState can apply them again to a rebuilt
	 * grid.
	 */
	private String searchText;
	private String columnFilter;
	/**
	 * Stored by runQuery and reused by every QueryLoader, including the batch fetches and reloads
	 * that follow.
	 */
	private ScriptExecutionOptions executionOptions;
	private ViewOptions viewOptions;
	private Consumer<String> titleConsumer;
	private String soqlTitle;
	private String queryName;

	/**
	 * Convenience constructor without a title listener.
	 */
	public SoqlResultsView(Composite parent, ActionBarHost dirtyListener, boolean showActions) {
		this(parent, dirtyListener, showActions, null);
	}

	public SoqlResultsView(Composite parent, ActionBarHost dirtyListener, boolean showActions,
			Consumer<String> titleConsumer) {
		// titleConsumer is assigned only after the delegated constructor returns, so it receives
		// notifications from later setQueryState and handleQueryError calls only.
		this(parent, dirtyListener, showActions, null, false, false, null);
		this.titleConsumer = titleConsumer;
	}

	public SoqlResultsView(Composite parent, ActionBarHost dirtyListener, boolean showActions, String title,
			boolean simpleGrid, boolean hideChildRecords, List<String> hiddenColumns) {
		// Packs the separate flags into a ViewOptions; form mode is left unset, so the preference
		// default applies.
		this(parent, new ViewOptions().setHiddenColumns(hiddenColumns).setHideChildRecords(hideChildRecords)
				.setShowActions(showActions).setTitle(title).setSimpleGrid(simpleGrid));
	}

	public SoqlResultsView(Composite parent, ViewOptions viewOptions) {
		super(parent, SWT.NONE);
		this.viewOptions = viewOptions;
		// A form mode set explicitly in the options overrides the default from isFormModeDefault.
		if (viewOptions.getFormMode() != null) {
			this.formMode = viewOptions.getFormMode();
		}

		// A single-column grid layout stacks the actions bar, progress bar, error panel and
		// results panel vertically in the order they are created.
		GridLayout layout = new GridLayout(1, false);
		layout.verticalSpacing = 3;
		layout.marginWidth = 3;
		layout.marginHeight = 3;
		layout.horizontalSpacing = 3;
		setLayout(layout);

		this.dirtyListener = dirtyListener == null ? new NoOpSoqlResultView() : dirtyListener;
		// An empty state keeps methods such as isQueryReady and hasSoql from reading null before
		// the first query.
		queryState = new SoqlQueryState();

		initActions();
	}

	/**
	 * Without showActions, actionsBar stays null; updateStatusText and refreshActions then return
	 * without doing anything.
	 */
	private void initActions() {
		if (this.viewOptions.isShowActions()) {
			this.actionsBar = new ActionsBar(this, this.viewOptions.isSimpleGrid(), this.viewOptions.getTitle(), this);
			this.actionsBar.setResultsView(this);
			this.actionsBar.refreshActionsState();
		}
	}

	/**
	 * The free license always starts in the normal grid. Otherwise the "soqlDatagrid.viewMode"
	 * preference decides: a blank value falls back to "normal", and only "form" in any letter case
	 * selects form mode. toggleViewMode writes the same key.
	 */
	private static boolean isFormModeDefault() {
		if (LicenseFeatures.INSTANCE.isFree())
			return false;

		// default view mode is normal
		String viewMode = Dtils.firstNotBlank(Preferences.getString("soqlDatagrid.viewMode"), "normal");

		return viewMode.equalsIgnoreCase("form");
	}

	/**
	 * Prepares a state for inserting records of one object. Custom metadata objects get their
	 * custom fields plus label and developername, and other objects get all creatable fields. Each
	 * record is stripped of its Id and flagged new so that getNewRecords picks it up on save.
	 */
	public void showNewRecords(SalesforceConnection connection, String sobject, List<SfdcRecord> records) {
		this.showFieldInfo = true;
		// The SOQL is null, so hasChildRecords returns false and no child panel is built for new
		// records.
		queryState.setNewInput(connection, null);

		SobjectDetails sobjectDetails = connection.getObjectDetails(sobject);
		queryState.setSobject(sobjectDetails);

		if (sobjectDetails.isCustomMetadataObject()) {
			sobjectDetails.getFields().stream().filter(field -> field.isCustom()
					|| field.getName().equalsIgnoreCase("label") || field.getName().equalsIgnoreCase("developername"))
					.forEach(field -> {
						queryState.addField(field.getName());
					});
		} else {
			queryState.getSobject().getCreatableFields().forEach(field -> {
				queryState.addField(field.getName());
			});
		}

		// A null or empty list still yields one blank record, so the grid has a row to type into.
		if (records == null || records.isEmpty()) {
			records = new ArrayList<>();
			records.add(new SfdcRecord());
		}

		for (SfdcRecord record : records) {
			// Both the Id property and the "id" value are removed, so a copied record is inserted
			// as a new one instead of carrying the source Id.
			record.setId(null);
			record.getValues().remove("id");
			record.setNew(true);
			queryState.getRecords().add(record);
		}

		this.newRecordsMode = true;
		this.queryExecuted = false;

		setQueryState(queryState);
		// Must follow setQueryState, which calls markClean; otherwise the unsaved new rows would
		// be reported as clean.
		markDirty();
	}

	/**
	 * Wraps an already fetched record set in a new state marked done, so hasMoreRecords is false
	 * and no batch fetch is offered. The title is stored as the state's SOQL text.
	 */
	public void showRecordSet(SalesforceConnection connection, String title, SfdcRecordSet recordSet) {
		SoqlQueryState queryState = new SoqlQueryState().setSoql(title);
		if (recordSet != null) {
			// The field list is first set from the record set and then recomputed from the
			// populated state; the second result is the one kept.
			queryState.setRecords(recordSet.getRecords()).setSobject(recordSet.getSobject()).setDone(true)
					.setTotalSize(recordSet.getTotalSize())
					.setFields(new SoqlFieldCollector(recordSet).collectFields().stream()
							.map(fieldName -> new SoqlField(fieldName)).collect(Collectors.toList()));

			queryState.setFields(new SoqlFieldCollector(queryState).collectFields().stream()
					.map(fieldName -> new SoqlField(fieldName)).collect(Collectors.toList()));
		}

		queryState.setConnection(connection);
		setQueryState(queryState);

	}

	/**
	 * Runs with the default batch size and default options; the SOQL text also serves as the query
	 * name, and there is no title.
	 */
	public void showQuery(SalesforceConnection connection, String soql) {
		runQuery(null, connection, soql, soql, SoqlQueryState.default_batchsize, new ScriptExecutionOptions());
		this.queryExecuted = true;
	};

	/**
	 * Resets the current state with the new connection and SOQL, copies the tooling,
	 * include-deleted and pass-through flags from the options, and then starts loading.
	 */
	public void runQuery(String title, SalesforceConnection connection, String queryName, String soql, int batchsize,
			ScriptExecutionOptions scriptOptions) {
		this.soqlTitle = title;
		this.executionOptions = scriptOptions;
		this.queryName = queryName;
		queryState.setNewInput(connection, soql);
		queryState.setBatchSize(batchsize);
		queryState.setIncludeDeleted(scriptOptions.isIncludeDeletedRecords());
		queryState.setToolingApi(scriptOptions.isUseToolingApi());
		queryState.setQueryPassThrough(scriptOptions.isExecuteDirect());
		currentBatch = 0;
		queryExecuted = true;
		// Cleared so that hasChildRecords parses the new SOQL instead of reusing the old query's
		// child fields.
		selectedChildFields = null;

		startQuery();
	};

	/**
	 * Unlike runQuery, this keeps the executionOptions and query name from the last run and only
	 * replaces the connection, SOQL and title.
	 */
	public void reloadQuery(SalesforceConnection connection, String soql, String title) {
		queryState.setNewInput(connection, soql, title);
		currentBatch = 0;
		queryExecuted = true;
		selectedChildFields = null;
		if (this.searchDialog != null) {
			this.searchDialog.close();
			this.searchDialog = null;
		}

		startQuery();
	}

	/**
	 * The old views are disposed before the progress bar is shown. The loader gets -1 as its
	 * record limit, whereas fetchMoreBatches passes the remaining license capacity. On success
	 * setQueryState rebuilds the UI, and on failure handleQueryError shows the error panel.
	 */
	private void startQuery() {
		loading = true;
		errorMessage = null;
		disposeViews();

		showExecutingStatus();
		QueryLoader loader = new QueryLoader(queryState, executionOptions, -1, state -> setQueryState(state),
				err -> handleQueryError(err));
		UiHelper.runInBackground(loader);
	}

	private void showExecutingStatus() {
		if (actionsBar != null)
			actionsBar.setStatus("Executing...");
		// The null cancel action means the progress bar for the first query offers no cancel,
		// unlike the batch fetch bar.
		progressIndicator = new ExecutionProgressBar(this, "Executing Soql...", null);
		layout(true);
	}

	/**
	 * The license checks run before any state or UI is touched. One BatchProgress is shared by the
	 * whole chain of loaders: fetchNextBatch increments its index and the progress bar's cancel
	 * action sets its cancelled flag. Integer.MAX_VALUE is shown as "all" batches; for example, 3
	 * batches first shows "Fetching 1 of 3 batches".
	 */
	@Override
	public void fetchMoreBatches(int batches) {
		LicenseFeatures.INSTANCE.checkRecordLimit(this.queryState.getRecords().size());
		LicenseFeatures.INSTANCE.checkBatchLimit(batches);
		loading = true;

		if (progressIndicator != null)
			progressIndicator.dispose();

		BatchProgress progress = new BatchProgress();
		progress.totalBatches = batches <= 1 ? 1 : (batches == Integer.MAX_VALUE ? batches : batches);
		progress.batchIndex = 1;
		progressIndicator = new ExecutionProgressBar(this, batchStatusText(progress),
				() -> progress.cancelled.set(true));

		layout(true);
		if (actionsBar != null) {
			actionsBar.refreshActionsState();
			actionsBar.setStatus(batchStatusText(progress));
		}

		// Each loader is capped by the remaining license capacity, so the total stays within the
		// record limit across batches.
		QueryLoader loader = new QueryLoader(queryState, executionOptions, remainingRecordCapacity(),
				state -> fetchNextBatch(state, progress), err -> handleFetchError(err));
		UiHelper.runInBackground(loader);
	}

	/**
	 * For example, with a limit of 10,000 and 2,000 records loaded, the next loader may add at
	 * most 8,000 records.
	 */
	private int remainingRecordCapacity() {
		return LicenseFeatures.INSTANCE.getRecordLimit() - queryState.getRecords().size();
	}

	/**
	 * Example: totalBatches 5 and batchIndex 2 give "Fetching 2 of 5 batches"; totalBatches of 1
	 * or less always gives "Fetching next batch".
	 */
	private String batchStatusText(BatchProgress progress) {
		if (progress.totalBatches <= 1) {
			return "Fetching next batch";
		}

		return "Fetching " + progress.batchIndex + " of "
				+ (progress.totalBatches == Integer.MAX_VALUE ? "all" : String.valueOf(progress.totalBatches))
				+ " batches";
	}

	/**
	 * Success callback for each batch. The grid is refreshed in place so appended records appear
	 * without a rebuild. Another loader is chained with the same progress object until the
	 * requested count is reached, the query reports done or the user cancels, and only then does
	 * loading end and the progress bar close.
	 */
	private void fetchNextBatch(SoqlQueryState state, BatchProgress progress) {
		updateStatusText();
		refreshActions();

		grid.refresh();

		// Example: with totalBatches 3, batches 1 and 2 each chain one more loader and batch 3
		// ends the chain, unless the state reports done earlier.
		if (progress.batchIndex < progress.totalBatches && !state.isDone() && !progress.cancelled.get()) {
			progress.batchIndex++;
			String statusText = batchStatusText(progress);
			progressIndicator.setMessage(statusText);

			if (actionsBar != null) {
				actionsBar.setStatus(statusText);
			}
			QueryLoader loader = new QueryLoader(state, executionOptions, remainingRecordCapacity(),
					nextState -> fetchNextBatch(nextState, progress), err -> handleFetchError(err));
			UiHelper.runInBackground(loader);
		} else {
			loading = false;

			refreshActions();

			if (progressIndicator != null) {
				progressIndicator.dispose();
				layout(true);
			}
		}
	}

	/**
	 * Central rebuild, called as the loader callback and by toggleViewMode and the show methods.
	 * It returns early when the view is already disposed, since a background load can finish after
	 * the view closes. It calls markClean, so callers that need the dirty flag set it again
	 * afterwards.
	 */
	public void setQueryState(SoqlQueryState state) {
		if (isDisposed())
			return;

		this.loading = false;
		this.errorMessage = null;
		this.queryState = state;

		// The view title follows the object of the results, or becomes null when there is none.
		viewOptions.setTitle(queryState.getSobject() != null ? queryState.getSobject().getName() : null);
		notifyTitleChanged();

		markClean();

		updateStatusText();
		disposeViews();

		resultsPanel = new SubscribedComposite(this);

		// All six layer fields are cleared so that only the set built below for the current mode
		// is non-null; getDataValue, getCellValue and exportAsTable pick a layer based on that.
		childLayer = null;
		valueLayer = null;

		recordsLayer = null;
		gridLayer = null;

		formView = null;
		gridView = null;

		// The splitter always gets two children, the grid on top and the child panel or an empty
		// composite below, because setSplitLayout sets two weights.
		splitter = new ResizableSplitPane(resultsPanel, SWT.VERTICAL);
		splitter.setLayoutData(UiHelper.fillLayoutData());
		splitter.setLayout(UiHelper.compactLayout());

		// Count queries always use the normal grid; toggleViewMode also refuses to switch them.
		if (isFormMode() && !queryState.isCountQuery()) {
			this.recordsLayer = new TransposedGridProvider(this, queryState);
			this.valueLayer = new ValueLayer(queryState, viewOptions.getHiddenColumns());
			this.childLayer = new ChildLayer(this, queryState);

			// The form-mode grid gets no save, selection or row filter hooks, so
			// onSelectionChanged and the grid's save action are wired only in normal mode.
			GridBuilder builder = new GridBuilder().connection(queryState.getConnection()).bodyProvider(recordsLayer)
					.rowHeaderProvider(childLayer).columnHeaderProvider(valueLayer)
					.nullValue(Preferences.getSoqlNullString()).autoResize(false)
					.sorter(new RecordSorter(this, queryState.getConnection(), queryState, gridView))
					.batchFetchEnabled(supportsBatchFetch(queryState));
			grid = new GridController(splitter, builder);
		} else {
			this.formView = new FormView(this, queryState);

			this.gridLayer = new ReadOnlyGridView(this, queryState, viewOptions.getHiddenColumns());
			this.gridView = new RecordGridProvider(this, queryState);

			GridBuilder builder = new GridBuilder().connection(queryState.getConnection()).bodyProvider(gridView)
					.columnHeaderProvider(gridLayer).rowHeaderProvider(formView)
					.sorter(new RecordSorter(this, queryState.getConnection(), queryState, gridView))
					.rowFilter(new RowFilter(this)).nullValue(Preferences.getSoqlNullString())
					.onSave(this::saveChanges).onSelection(this::onSelectionChanged).autoResize(false)
					.batchFetchEnabled(supportsBatchFetch(queryState));
			grid = new GridController(splitter, builder);
			grid.setCurrentBatch(currentBatch);
		}

		// The child panel is created only when the SOQL selects child relationship fields and the
		// last query had no error.
		if (hasChildRecords()) {
			childContainer = new SubscribedComposite(splitter);
			childCountLabel = new Label(childContainer, SWT.NONE);
			childRecordsPanel = new ChildRelationTabs(childContainer, queryState, selectedChildFields);
		} else {
			// Placeholder that keeps the splitter at two children when there are no child records.
			new Composite(splitter, SWT.NONE); // Create empty panel
		}
		
		resultsPanel.layout();

		setSplitLayout(Preferences.isSoqlShowChildRecords());

		refreshActions();
		// The highlighter pattern is reset first so that applySearch sees the same text as a
		// change and searches the new records instead of returning early.
		if (Dtils.isNotBlank(searchText)) {
			this.highlighter.setPattern(null);
			search(searchText);
		}

		if (Dtils.isNotBlank(columnFilter))
			filterColumns(columnFilter);
		
		layout();
	}

	/**
	 * Refreshes the child panel for the records now selected, for example "Child Records of 3
	 * Parent Records", and then passes the selection to the optional external listener.
	 */
	private void onSelectionChanged(GridSelection selection) {
		if (this.childRecordsPanel != null) {
			List<SfdcRecord> selectedRecords = getSelectedRecords();
			this.childCountLabel
					.setText("Child Records of " + selectedRecords.size() + " Parent Records");
			this.childContainer.layout();
			this.childRecordsPanel.updateChildRecords(selectedRecords);
		}
		if (this.selectionListener != null) {
			this.selectionListener.accept(selection);
		}
	}

	private void refreshActions() {
		if (actionsBar != null) {
			actionsBar.refreshActionsState();
		}
	}

	/**
	 * Batch fetching is off for count queries and for licenses that do not allow it.
	 */
	private boolean supportsBatchFetch(SoqlQueryState state) {
		return !state.isCountQuery() && LicenseFeatures.INSTANCE.isBatchFetchAllowed();
	}

	/**
	 * Shows an info message instead of the confirmation dialog when nothing is pending.
	 */
	@Override
	public void saveChanges() {
		if (!hasUnsavedChanges()) {
			UiHelper.showInfo("No Changes", "No changes have been made");
			return;
		}

		saveChangesWithMonitor(null, true);
	}

	/**
	 * Collects pending inserts, updates and deletes and asks for confirmation with a summary such
	 * as "[2 inserts, 1 deletes]". After confirmation, old record errors are cleared so
	 * hasErroredRecords reflects only this save. Inserts, updates and deletes then run in that
	 * order inside one progress dialog. Exceptions are shown in an error dialog, not rethrown.
	 */
	public void saveChangesWithMonitor(IProgressMonitor monitor, boolean confirm) {
		try {
			List<SfdcRecord> insertRecords = queryState.getNewRecords();
			List<SfdcRecord> updateRecords = queryState.getUpdatedRecords();
			List<SfdcRecord> deleteRecords = queryState.getDeletedRecords();

			if (deleteRecords.isEmpty() && updateRecords.isEmpty() && insertRecords.isEmpty()) {
				actionsBar.setStatusError("No updates have been made hence nothing to save");
				return;
			}

			List<String> operations = new ArrayList<>();
			if (!insertRecords.isEmpty())
				operations.add(insertRecords.size() + " inserts");
			if (!updateRecords.isEmpty())
				operations.add(updateRecords.size() + " updates");
			if (!deleteRecords.isEmpty())
				operations.add(deleteRecords.size() + " deletes");

			String messageText = "You are trying to save [" + operations.stream().collect(Collectors.joining(", "))
					+ "], " + "which modifies the data in Org [" + queryState.getConnection().getName()
					+ "] " + "Once modified, unless you have a backup, it cannot be reverted.\n"
					+ "\n" + "Are you sure you want continue?";

			ConfirmationDialog dlg = new ConfirmationDialog(UiHelper.getShell(),
					queryState.getConnection(), "Save Changes to [" + queryState.getConnection().getName() + "]?",
					messageText);
			if (!UiHelper.isOk(dlg.open()))
				return;

			// Clearing old errors first matters, because any record still flagged from an earlier
			// failed save would mark this save as failed.
			insertRecords.forEach(r -> r.clearErrors());
			updateRecords.forEach(r -> r.clearErrors());
			deleteRecords.forEach(r -> r.clearErrors());

			UiHelper.runWithProgress("Saving Changes...", -1, progress -> {
				SalesforceConnection connection = queryState.getConnection();

				AtomicBoolean allGoodSave = new AtomicBoolean(true);
				saveRecordBatches(progress, insertRecords, "Inserted", (List<SfdcRecord> records) -> {
					connection.insertRecords(new SfdcRecordSet(queryState.getSobject(), records), progress);
					for (SfdcRecord rec : records) {
						// Only inserted records that came back with an Id stop being new, so a
						// failed insert stays pending for the next save.
						if (Dtils.isNotBlank(rec.getId()))
							rec.setNew(false); // mark as existing record
					}

					if (hasErroredRecords(records)) {
						allGoodSave.set(false);
					} else {
						this.queryExecuted = true;
					}
				});

				saveRecordBatches(progress, updateRecords, "Updated", (List<SfdcRecord> records) -> {
					connection.updateRecords(new SfdcRecordSet(queryState.getSobject(), records),
							new NullProgressMonitor());
					if (hasErroredRecords(records)) {
						allGoodSave.set(false);
					}
				});

				saveRecordBatches(progress, deleteRecords, "Deleted", (List<SfdcRecord> records) -> {
					connection.deleteRecords(new SfdcRecordSet(queryState.getSobject(), records),
							new NullProgressMonitor());
					if (hasErroredRecords(records)) {
						allGoodSave.set(false);
					}
				});

				// The state's saved hooks run after all three passes, and the view is marked clean
				// only when no batch reported errors, so failed records keep the view dirty.
				queryState.updatesSaved();
				queryState.deletesSaved();
				queryState.insertsSaved();

				if (allGoodSave.get()) {
					markClean();
				}

				// The status text is updated through asyncExec because this code runs inside the
				// progress runnable.
				UiHelper.asyncExec(() -> {
					updateStatusText();
				});
			});
		} catch (Exception e) {
			UiHelper.showError(e);
		}
	}

	/**
	 * Splits records into batches of the configured write size, which Dtils.getInt bounds between
	 * 1 and 200, and hands each batch to saver. For example, 450 records with a size of 200 run as
	 * 200, 200 and 50, with subtasks "0 of 450", "200 of 450" and "400 of 450". The first batch
	 * with an errored record stops the loop, so the remaining batches are not sent and the grid is
	 * not refreshed.
	 */
	private void saveRecordBatches(IProgressMonitor progress, List<SfdcRecord> records, String message,
			Consumer<List<SfdcRecord>> saver) {
		if (!records.isEmpty()) {
			int count = 0;
			int batchSize = Dtils.getInt(Preferences.getQueryResultsWriteBatchSize(), 1, 200);
			for (List<SfdcRecord> subList : Lists.partition(records, batchSize)) {
				progress.subTask(message + " " + count + " of " + records.size() + " Records");
				saver.accept(subList);
				if (hasErroredRecords(subList)) {
					return;
				}
				count += subList.size();
			}
			grid.refresh();
		}
	}

	private boolean hasErroredRecords(List<SfdcRecord> updateRecords) {
		return updateRecords.stream().filter(r -> r.isErrored()).findAny().isPresent();
	}

	/**
	 * Picks the status line in order: error, no state, count query, no records, unknown total
	 * (negative total size), fully fetched, or partially fetched. For example, a partial fetch
	 * shows "Fetched 2,000 of 5,000 Records from <object> - <connection>". The search match count
	 * appears only in the partially fetched case. It returns this so calls can be chained.
	 */
	public SoqlResultsView updateStatusText() {
		if (actionsBar == null)
			return this; // no actions bar to update

		if (Dtils.isNotBlank(this.errorMessage)) {
			actionsBar.setStatusError("Query Execution Error");
			return this;
		}

		String sobjectName = "";
		if (queryState != null && queryState.getSobject() != null) {
			sobjectName = " from " + queryState.getSobject().getName() + " - " + queryState.getConnection().getName();
		}

		if (queryState == null) {
			actionsBar.setStatus("");
		} else if (queryState.isCountQuery()) {
			actionsBar.setStatus("Count is " + queryState.getTotalSize() + sobjectName);
		} else if (queryState.getRecords().isEmpty()) {
			if (this.viewOptions.isHideChildRecords())
				actionsBar.setStatus("Showing 0 Records" + sobjectName);
			else
				actionsBar.setStatus("Soql returned no Records" + sobjectName);
		} else if (queryState.getTotalSize() < 0) {
			actionsBar.setStatus(queryState.getRecords().size() + " Records" + sobjectName);
		} else if (queryState.isDone()) {
			actionsBar.setStatus("Fetched " + queryState.getRecords().size() + " Records" + sobjectName);
		} else {
			String countText = "Fetched " + UiHelper.formatNumber(queryState.getRecords().size()) + " of "
					+ UiHelper.formatNumber(queryState.getTotalSize()) + " Records";
			if (Dtils.isNotBlank(this.highlighter.getText())) {
				countText = "Search matched " + UiHelper.formatNumber(searchMatchCount) + " Records "
						+ "(" + countText + ")";
			}
			actionsBar.setStatus(countText + sobjectName);
		}
		return this;
	}

	/**
	 * Turns a failed query into an error panel. A "URI Too Long" message is replaced by a hint
	 * showing the SOQL length. A SystemException only shows a dialog and clears the views. An HTTP
	 * error uses the response body, and a body containing "errorCode" is parsed as a JSON list of
	 * RestError entries, from which the first message is taken.
	 */
	private void handleQueryError(Exception err) {
		err.printStackTrace();

		loading = false;
		this.errorMessage = err.getMessage();

		if (this.errorMessage != null && this.errorMessage.contains("URI Too Long")) {
			this.errorMessage = "The query [" + queryState.getSoql().length()
					+ " chars] is too long. Please remove few fields and/or try reducing list of values in \"In\" clause and try again.";
		} else if (err instanceof SystemException) {
			UiHelper.showError(err);
			disposeViews();
			return;
		} else if (err instanceof HttpErrorException) {
			this.errorMessage = ((HttpErrorException) err).getResponseBody();
			if (Dtils.isBlank(this.errorMessage))
				this.errorMessage = err.getMessage();
			if (this.errorMessage.contains("errorCode")) {
				this.errorMessage = JsonMapper.INSTANCE.toList(errorMessage, RestError.class).get(0).getMessage()
						.trim();
			}
		}

		// Runs for every path except SystemException, which returned above.
		this.errorMessage += "\n";

		actionsBar.refreshActionsState();

		actionsBar.setStatus("");
		actionsBar.setStatusError("Query execution error");

		notifyTitleChanged();

		disposeViews();
		// When the error is a SoqlException, the panel shows the query text it carries; otherwise
		// it shows the SOQL of the state.
		errorPanel = new SoqlDetailsComposite(this, queryState.getConnection(), queryName,
				err instanceof SoqlException ? ((SoqlException) err).getQueryText() : queryState.getSoql(),
				errorMessage);
		errorPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		layout();
	}

	/**
	 * Unlike handleQueryError, this keeps the grid and the records already fetched; it stops
	 * loading, closes the progress bar and stores the message, which also makes isErrorFree return
	 * false.
	 */
	private void handleFetchError(Exception err) {
		loading = false;
		updateStatusText();
		if (progressIndicator != null)
			progressIndicator.dispose();
		this.errorMessage = err.getMessage();
		if (err instanceof HttpErrorException) {
			this.errorMessage = ((HttpErrorException) err).getResponseBody();
			if (Dtils.isBlank(this.errorMessage))
				this.errorMessage = err.getMessage();
			if (this.errorMessage != null && this.errorMessage.contains("errorCode")) {
				this.errorMessage = JsonMapper.INSTANCE.toList(errorMessage, RestError.class).get(0).getMessage()
						.trim();
			}
		}
	}

	/**
	 * Each control is disposed and its field set to null, so null checks elsewhere, such as in
	 * hasGrid and getSelection, see that the control is gone.
	 */
	private void disposeViews() {
		UiHelper.disposeControl(contentPanel);
		contentPanel = null;

		UiHelper.disposeGrid(grid);
		grid = null;

		UiHelper.disposeControl(errorPanel);
		errorPanel = null;

		UiHelper.disposeControl(overlay);
		overlay = null;

		UiHelper.disposeControl(progressIndicator);
		progressIndicator = null;

		UiHelper.disposeControl(childRecordsPanel);
		childRecordsPanel = null;

		UiHelper.disposeControl(splitter);
		splitter = null;

		UiHelper.disposeControl(resultsPanel);
		resultsPanel = null;

		if (searchDialog != null) {
			searchDialog.close();
			searchDialog = null;
		}

	}

	/**
	 * More records need a non-count query that is not done and has a next page URL.
	 */
	@Override
	public boolean hasMoreRecords() {
		return queryState != null && !queryState.isCountQuery() && !queryState.isDone()
				&& !Dtils.isBlank(queryState.getNextPageUrl());
	}

	public boolean hasSoql() {
		return Dtils.isNotBlank(this.queryState.getSoql());
	}

	@Override
	public boolean isLoading() {
		return loading;
	}

	/**
	 * After confirming that unsaved changes will be lost, the state is replaced by a new one built
	 * from the same connection and SOQL, which drops all edits held by the old records. The loader
	 * then runs inside refreshJob, and its callbacks rebuild the view or show the error panel.
	 */
	@Override
	public void refreshRecords() {
		if (hasUnsavedChanges()
				&& !UiHelper.confirm("Discard changes?", "Some of the records updated but not saved yet. Do you want to discard the changes and refresh?"))
			return;

		queryState = new SoqlQueryState(queryState.getConnection(), queryState.getSoql());

		actionsBar.setStatus("Refreshing...");

		refreshJob.run(this, "Refeshing Results...",
				monitor -> new QueryLoader(queryState, executionOptions, -1, state -> setQueryState(state),
						err -> handleQueryError(err)).run(monitor));
	}

	private boolean hasUnsavedChanges() {
		List<SfdcRecord> insertRecords = queryState.getNewRecords();
		List<SfdcRecord> updateRecords = queryState.getUpdatedRecords();
		List<SfdcRecord> deleteRecords = queryState.getDeletedRecords();

		if (deleteRecords.isEmpty() && updateRecords.isEmpty() && insertRecords.isEmpty()) {
			return false;
		}
		return true;
	}

	public void showSoql() {
		if (Dtils.isNotBlank(queryState.getSoql()))
			UiHelper.showValue("Soql - Connection: " + queryState.getConnection().getName(), queryState.getSoql());
	}

	/**
	 * Ready means there is a connection plus either SOQL text or, in single-record mode, an Id.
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
	 * Rebuilds the same state in the other layout, so edits kept on the records survive. The dirty
	 * flag is saved and restored around setQueryState because that call marks the view clean. The
	 * choice is stored in the preference unless persistViewMode is off.
	 */
	@Override
	public void toggleViewMode() {
		if (queryState.isCountQuery()) // no need to toggle
			return;

		setFormMode(!isFormMode());
		if (persistViewMode)
			Preferences.setString("soqlDatagrid.viewMode", isFormMode() ? "form" : "normal");

		boolean isDirty = dirty;
		setQueryState(queryState);
		if (isDirty)
			markDirty();

	}

	/**
	 * Flags the selected records as deleted. Records without an Id are then removed from the list,
	 * since they were never saved and nothing needs to be deleted in the org, while saved records
	 * stay flagged for getDeletedRecords. The final check marks the view clean again when, for
	 * example, only one unsaved new row was deleted and nothing else is pending.
	 */
	@Override
	public void deleteSelectedRecords() {
		if (getSelectedRecords().isEmpty())
			return;

		for (SfdcRecord record : getSelectedRecords()) {
			record.setDeleted(true);
		}

		queryState.setRecords(queryState.getRecords().stream()
				.filter(rec -> Dtils.isNotBlank(rec.getId()) || !rec.isDeleted()).collect(Collectors.toList()));

		markDirty();
		grid.refresh();
		updateStatusText();

		if (hasUnsavedChanges())
			markDirty();
		else
			markClean();
	}

	private void markDirty() {
		this.dirty = true;
		this.dirtyListener.setDirty(dirty);
	}

	/**
	 * Returns an empty selection while there is no grid, for example during loading or after an
	 * error.
	 */
	public GridSelection getSelection() {
		return this.grid == null ? new GridSelection() : this.grid.getSelection();
	}

	/**
	 * The current state's records are cleared and the actions bar disposed before the child views
	 * and this composite.
	 */
	@Override
	public void dispose() {
		this.queryState.getRecords().clear();
		if (this.actionsBar != null)
			this.actionsBar.dispose();
		disposeViews();
		super.dispose();
	}

	public List<SortState> getSortStates() {
		return this.sortStates;
	}

	/**
	 * A NONE direction still sorts ascending, but sortStates records the direction as passed.
	 * sortStates changes only when queryState.sort reports a change. The redraw goes through
	 * asyncExec because runWithOptionalProgress may run the sort in a progress dialog when there
	 * are more than 1000 records.
	 */
	public void sortByColumn(int idx, SortDirectionEnum direction, boolean keepState) {
		runWithOptionalProgress("Sorting...", () -> {
			if (queryState.sort(idx, direction == SortDirectionEnum.NONE ? SortDirectionEnum.ASC : direction)) {
				// update sort states
				this.sortStates.clear();
				this.sortStates.add(new SortState(idx, direction));

				UiHelper.asyncExec(() -> {
					grid.redraw();
				});

			}
		});
	}

	public void resetView() {
		// no implementation
	}

	/**
	 * Reverts the edits on every record and marks the view clean.
	 */
	public void clearAllChanges() {
		queryState.getRecords().forEach(rec -> rec.clearChanges());
		grid.redraw();
		markClean();
	}

	private void markClean() {
		this.dirty = false;
		this.dirtyListener.setDirty(dirty);
	}

	/**
	 * Unlike clearAllChanges, this leaves the dirty flag unchanged.
	 */
	public void clearSelectedChanges() {
		getSelectedRecords().forEach(rec -> rec.clearChanges());
		grid.redraw();
	}

	/**
	 * Checks run in order: dotted parent relationship names are rejected, new records need a
	 * creatable field, and existing records need an updatable one. Then a blank string becomes
	 * null, an Id-typed value must be a valid Id, and the value is converted to the field's type.
	 * Any rejection is shown on the status bar and leaves the record unchanged.
	 */
	public void updateFieldValue(int row, String field, Object value) {
		SobjectDetails sobject = queryState.getSobject();

		if (field.contains(".")) {
			actionsBar.setStatusError(
					"Parent relationship field " + sobject.getName() + "." + field + " cannot be updated!");
			return;
		}

		SfdcRecord record = queryState.getRecords().get(row);

		if (record.isNew()) {
			if (!isFieldCreatable(sobject, field)) {
				actionsBar
						.setStatusError("Field " + sobject.getName() + "." + field + " cannot be created!");
				return;
			}
		} else {
			if (!isFieldUpdatable(sobject, field)) {
				actionsBar
						.setStatusError("Field " + sobject.getName() + "." + field + " cannot be updated!");
				return;
			}
		}

		if (value instanceof String && Dtils.isBlank((String) value))
			value = null;

		// getField cannot return null here, because both permission checks above return false for
		// an unknown field.
		if (value != null && sobject.getField(field).isTypeSfId()) {
			if (!UiHelper.isValidId(TypeUtils.toString(value))) {
				actionsBar.setStatusError("Value is not a valid Id to set to " + field);
				return;
			}
		}

		record.setNewValue(field, coerceValue(value, sobject.getField(field)));

		markDirty();
	}

	/**
	 * Converts an edited value to the field's Java type. Date and datetime text is parsed with the
	 * user's preferred format tried first and the library defaults after it. Null, and types not
	 * listed, are returned unchanged.
	 */
	private Object coerceValue(Object value, SobjectField field) {
		if (value == null)
			return value;

		if (field.isTypeTextBased()) {
			value = TypeUtils.toString(value);
		} else if (field.isTypeDatetime()) {
			List<String> formats = Lists.newArrayList(DateHandler.defaultDateTimeFormats);
			formats.add(0, Preferences.getDatetimeFormat());

			value = TypeUtils.toDateTime(value, formats, null);

		} else if (field.isTypeDate()) {
			List<String> formats = Lists.newArrayList(DateHandler.defaultDateFormats);
			formats.add(0, Preferences.getDateFormat());

			value = TypeUtils.toDate(value, formats, null);

		} else if (field.isTypeBoolean()) {
			value = TypeUtils.toBoolean(value);
		} else if (field.isTypeDouble()) {
			value = TypeUtils.toDouble(value);
		} else if (field.isTypeInteger()) {
			value = TypeUtils.toInteger(value);
		}

		return value;
	}

	/**
	 * A field that is not updatable still passes on custom metadata objects when it is custom or
	 * is named label or developername; any other such field is rejected, as is a field the object
	 * does not define.
	 */
	private boolean isFieldUpdatable(SobjectDetails sobject, String field) {
		SobjectField sobjectField = sobject.getField(field);
		if (sobjectField == null)
			return false;

		// custom metadata custom, label and developername fields stay editable
		if (!sobjectField.isUpdateable()) {
			if (!sobject.isCustomMetadataObject() || (!sobjectField.isCustom()
					&& !sobjectField.getName().equalsIgnoreCase("label")
					&& !sobjectField.getName().equalsIgnoreCase("developername"))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Same rule as isFieldUpdatable, applied to the creatable flag for new records.
	 */
	private boolean isFieldCreatable(SobjectDetails sobject, String field) {
		SobjectField sobjectField = sobject.getField(field);
		if (sobjectField == null)
			return false;

		// custom metadata custom, label and developername fields stay creatable
		if (!sobjectField.isCreateable()) {
			if (!sobject.isCustomMetadataObject() || (!sobjectField.isCustom()
					&& !sobjectField.getName().equalsIgnoreCase("label")
					&& !sobjectField.getName().equalsIgnoreCase("developername"))) {
				return false;
			}
		}
		return true;
	}

	public boolean isDirty() {
		return this.dirty;
	}

	public boolean isShowFieldInfo() {
		return showFieldInfo;
	}

	/**
	 * Needs a built grid, since the change takes effect by redrawing it.
	 */
	public SoqlResultsView setShowFieldInfo(boolean showFieldInfo) {
		this.showFieldInfo = showFieldInfo;
		grid.redraw();
		return this;
	}

	public SobjectDetails getSobject() {
		return this.queryState.getSobject();
	}

	public boolean isExistingRecordsMode() {
		return !newRecordsMode;
	}

	public boolean isNewRecordsMode() {
		return this.newRecordsMode;
	}

	/**
	 * Inserts a blank new record, using row as the index in form mode and record otherwise.
	 * Outside new-records mode it throws a BusinessException.
	 */
	public void addNewRow(int row, int record) {
		if (!newRecordsMode)
			throw new BusinessException("Adding new row is supported only in New Records mode");

		queryState.addRecord(isFormMode() ? row : record, new SfdcRecord().setNew(true));
		grid.refresh();
		updateStatusText();
	}

	/**
	 * Duplicates the record at row in form mode or at record otherwise; it has the same
	 * new-records mode rule as addNewRow.
	 */
	public void duplicateRow(int row, int record) {
		if (!newRecordsMode)
			throw new BusinessException("Adding new row is supported only in New Records mode");

		if (isFormMode())
			queryState.duplicateRow(row);
		else
			queryState.duplicateRow(record);

		grid.refresh();
		updateStatusText();
	}

	public boolean isQueryExecuted() {
		return this.queryExecuted;
	}

	/**
	 * More than 1000 records run inside a progress dialog; for example, 1000 runs inline and 1001
	 * shows progress.
	 */
	private void runWithOptionalProgress(String task, Runnable runnable) {
		if (queryState.getRecords().size() > 1000) {
			UiHelper.runWithProgress(task, -1, progress -> {
				runnable.run();
			});
		} else {
			runnable.run();
		}

	}

	/**
	 * Returns false after an error, for blank SOQL and for pass-through queries. Otherwise it
	 * parses the SOQL once, caches the child fields in selectedChildFields, and returns true when
	 * any were selected.
	 */
	public boolean hasChildRecords() {
		if (Dtils.isNotBlank(errorMessage))
			return false;

		if (Dtils.isBlank(queryState.getSoql()) || queryState.isQueryPassThrough()) {
			return false;
		}

		if (this.selectedChildFields == null) {
			this.selectedChildFields = SfSqlUtils.parse(queryState.getSoql()).getSelectedChildFields();
		}

		return !this.selectedChildFields.isEmpty();
	}

	/**
	 * Reuses an open dialog, opening a new non-blocking one only when none exists or the last one
	 * was closed, and always shows the currently selected records.
	 */
	public void showChildRecords() {
		if (searchDialog == null || searchDialog.isClosed()) {
			searchDialog = new ChildRecordsDialog(UiHelper.getShell(), this.queryState,
					this.selectedChildFields);

			searchDialog.setBlockOnOpen(false);
			searchDialog.open();
		}
		searchDialog.showRecords(this.getSelectedRecords());
	}

	public boolean isCreateable() {
		if (queryState != null && queryState.getSobject() != null && queryState.getSobject().isCreateable())
			return true;

		return false;
	}

	/**
	 * Builds an Apex variable name: the first letter is lowercased, then "__c" and underscores are
	 * removed. For example, "My_Object__c" becomes "myObject", and copyAsApex appends a counter to
	 * give "myObject1".
	 */
	private String toCamelField(String sobjectName) {
		String output = sobjectName.substring(0, 1).toLowerCase()
				+ sobjectName.substring(1).replace("__c", "").replace("_", "");

		return output;
	}

	/**
	 * Synchronized so that replacing the cancellation token is atomic. Any running search is
	 * cancelled first. Under 5000 records the search runs at once; otherwise it runs in a
	 * background job behind a progress bar. The pattern is stored even when no grid exists, so
	 * setQueryState can apply it later.
	 */
	@Override
	public synchronized void search(String pattern) {
		searchText = pattern;
		if (this.searchCancelled != null) {
			this.searchCancelled.set(true);
		}

		this.searchCancelled = new AtomicBoolean();

		// Apply immediate for small number of records
		if (queryState.getRecords().size() < 5000) {
			applySearch(pattern, searchCancelled);
		} else {
			UiHelper.disposeControl(progressIndicator);
			progressIndicator = new ExecutionProgressBar(this, "Searching...", null);
			UiHelper.runInJob("Searching for records...",
					(progress) -> {
						progress.beginTask("Searching for records...", IProgressMonitor.UNKNOWN);
						applySearch(pattern, searchCancelled);
						UiHelper.disposeControl(progressIndicator);
					});
		}
	}

	/**
	 * Keeps only the fields whose response name contains one of the comma-separated filters,
	 * ignoring case; the "{req}" filter keeps required fields. For example, "name,{req}" keeps
	 * every field containing "name" plus all required fields. Form mode shows fields as rows, so
	 * rows are hidden there instead of columns. Everything is shown again first, so a blank filter
	 * simply restores all fields.
	 */
	@Override
	public void filterColumns(String searchColumns) {
		this.columnFilter = searchColumns;
		if (UiHelper.isGridDisposed(grid))
			return;

		if (isFormMode()) {
			this.grid.showAllRows();
		} else {
			this.grid.showAllColumns();
		}

		if (Dtils.isBlank(searchColumns))
			return;

		List<String> filters = Arrays.asList(searchColumns.toLowerCase().split(","));

		List<Integer> hiddenColumnIndexes = new ArrayList<>();

		List<String> columns = queryState.getFieldSoqlResponseNames();
		for (int i = 0; i < columns.size(); i++) {
			String column = columns.get(i);

			boolean matched = false;
			for (String filter : filters) {
				if (filter.equalsIgnoreCase("{req}")) {
					SobjectDetails details = queryState.getSobject();
					SobjectField field = details.getField(column);
					if (field != null && field.isRequired())
						matched = true;
				} else {
					// Each filter overwrites matched, and the loop breaks as soon as one filter
					// matches, so a field is hidden only when no filter matches it.
					matched = column.toLowerCase().contains(filter);
				}

				if (matched)
					break;
			}

			if (!matched) {
				hiddenColumnIndexes.add(i);
			}
		}

		if (isFormMode()) {
			grid.hideRows(hiddenColumnIndexes);
		} else {
			grid.hideColumns(hiddenColumnIndexes);
		}

		grid.refresh();
	}

	/**
	 * Returns when there is no grid or the pattern is unchanged. Otherwise it shows all records
	 * again, checks every record with the highlighter and collects the indexes that do not match.
	 * Those records are hidden as rows, or as columns in form mode. For example, 10 records with 3
	 * matches hide 7 and set searchMatchCount to 3. Grid work goes through asyncExec because this
	 * may run in a background job.
	 */
	private void applySearch(String pattern, AtomicBoolean cancelled) {
		if (grid == null)
			return; // in case the grid is disposed

		if (!highlighter.isChanged(pattern))
			return; // nothing changed

		highlighter.setPattern(pattern);

		UiHelper.asyncExec(() -> {
			if (isFormMode()) {
				this.grid.showAllColumns();
			} else {
				this.grid.showAllRows();
			}
		});

		List<Integer> skippedRows = new ArrayList<>();
		for (int i = 0; i < queryState.getRecords().size(); i++) {
			// Cancellation is checked for each record and again before the UI update, so a
			// superseded search never hides rows.
			if (cancelled.get())
				return;

			SfdcRecord record = queryState.getRecords().get(i);
			boolean highlighted = record.highlightIfMatches(highlighter, queryState.getFields());
			// An empty pattern hides nothing, so clearing the search shows every record.
			if (!highlighter.isEmpty()) {
				if (!highlighted)
					skippedRows.add(i);
			}
		}

		searchMatchCount = queryState.getRecords().size() - skippedRows.size();

		if (cancelled.get())
			return;

		UiHelper.asyncExec(() -> {
			Dtils.runQuietly(() -> {
				if (isFormMode()) {
					grid.hideColumns(skippedRows);
				} else {
					grid.hideRows(skippedRows);
				}

				updateStatusText();
				grid.refresh();

				if (!highlighter.isEmpty()) {
					this.grid.highlightCells("REALFIRE_HIGHLIGHT");
				}
			});
		});
	}

	/**
	 * A record counts as selected when its index is selected as a column in form mode or as a row
	 * otherwise; grid indexes are taken to be record indexes, and null records are skipped.
	 */
	public List<SfdcRecord> getSelectedRecords() {
		GridSelection selection = getSelection();
		if (!selection.hasSelection())
			return new ArrayList<>();

		List<SfdcRecord> selectedRecords = new ArrayList<>();

		for (int i = 0; i < queryState.getRecords().size(); i++) {
			boolean selectedRow = isFormMode() ? selection.isColumnSelected(i) : selection.isRowSelected(i);

			if (selectedRow && queryState.getRecord(i) != null) {
				selectedRecords.add(queryState.getRecord(i));
			}
		}

		return selectedRecords;
	}

	/**
	 * Builds SOQL for the given fields of the current object and runs it in a new query editor
	 * with default options.
	 */
	public void openInQueryEditor(List<String> fields) {
		String soql = QueryEditorLauncher.buildSoql(queryState.getSobject(), fields);

		ExecutionUtils.runSoqlFromSource(null, queryState.getConnection(), soql, soql, new ScriptExecutionOptions(),
				null);
	}

	/**
	 * Negative indexes, which belong to header cells, return null; other cells are read from the
	 * body provider of the current mode.
	 */
	public Object getDataValue(int col, int row) {

		if (col < 0 || row < 0)
			return null;

		if (isFormMode()) {
			return recordsLayer.getDataValue(col, row);
		} else {
			return this.gridView.getDataValue(col, row);
		}
	}

	/**
	 * Fields are rows in form mode and columns otherwise, so the matching index selects the field.
	 */
	public SobjectField getSobjectFieldAt(int col, int row) {
		if (col < 0 || row < 0)
			return null;

		if (isFormMode()) {
			return queryState.getSobjectField(row);
		} else {
			return queryState.getSobjectField(col);
		}
	}

	public SoqlQueryState getQueryState() {
		return this.queryState;
	}

	public void refreshView() {
		this.grid.refresh();
	}

	/**
	 * Weights of {1, 1} split the space evenly between grid and child panel, and {1, 0} collapses
	 * the child panel. The split needs the preference, a professional-plus license, child records
	 * not hidden and a query with child fields. It relies on the splitter built by setQueryState.
	 */
	@Override
	public void setSplitLayout(boolean splitLayout) {
		if (splitLayout && LicenseFeatures.INSTANCE.isProfessionalPlus() && !this.viewOptions.isHideChildRecords()
				&& hasChildRecords()) {
			this.splitter.setWeights(new int[] { 1, 1 });
		} else {
			this.splitter.setWeights(new int[] { 1, 0 });
		}

		this.splitter.layout();
	}

	public SoqlResultsView setPersistViewMode(boolean persistViewMode) {
		this.persistViewMode = persistViewMode;
		return this;
	}

	public SoqlResultsView setFormMode(boolean formMode) {
		this.formMode = formMode;
		return this;
	}

	public void openIdsInEditor(List<String> ids) {
		ActionsManager.INSTANCE.openIdsInEditor(queryState.getConnection(), ids);
	}

	/**
	 * Every item sets the query label on the actions bar and then runs showQuery on the same
	 * connection. "All Records" passes -1 as the count, and the preview items pass their count:
	 * the preference value first, then fixed sizes from 10 to 5000. Saved scripts and list views
	 * of the object add submenus only when any exist. List views are fetched from the connection
	 * each time the menu is populated.
	 */
	@Override
	public void populateContextMenu(String sobject, MenuBuilder menu) {
		if (queryState == null || queryState.getConnection() == null)
			return;

		menu.addItem("All Records", () -> {
			actionsBar.setQueryLabel("All Records");
			showQuery(queryState.getConnection(),
					ExecutionUtils.buildFieldsQuery(queryState.getConnection(), sobject, -1, Preferences.getViewDataFieldsType()));
		});

		menu.addSubMenu("Preview", subMenu -> {
			int previewCount = Preferences.getViewDataPreviewLimit();
			subMenu.addItem(previewCount + " Records", () -> {
				actionsBar.setQueryLabel("Preview " + previewCount + " Records");
				showQuery(queryState.getConnection(),
						ExecutionUtils.buildFieldsQuery(queryState.getConnection(), sobject, previewCount, Preferences.getViewDataFieldsType()));
			});

			subMenu.addSeparator();

			List<Integer> previewNos = Dtils.listOf(10, 100, 200, 500, 1000, 2000, 5000);
			previewNos.forEach(no -> {
				subMenu.addItem(no + " Records",
						() -> {
							actionsBar.setQueryLabel("Preview " + no + " Records");
							showQuery(queryState.getConnection(),
									ExecutionUtils.buildFieldsQuery(queryState.getConnection(), sobject, no, Preferences.getViewDataFieldsType()));
						});
			});
		});

		List<SavedScript> savedScripts = SavedScriptManager.instance.listForSobject(queryState.getConnection(), sobject);
		if (!savedScripts.isEmpty()) {
			menu.addImageSubMenu("Saved Scripts", null, subMenu -> {
				// The saved scripts are sorted inside the submenu callback, using SavedScript's
				// natural order.
				Collections.sort(savedScripts);
				for (SavedScript script : savedScripts) {
					subMenu.addItem(script.getName(), () -> {
						actionsBar.setQueryLabel("Saved Script: " + script.getName());
						showQuery(queryState.getConnection(), script.getText());
					});
				}
			});
		}

		ListViews views = queryState.getConnection().getListViews(sobject, false, new NullProgressMonitor());
		if (!views.getListViews().isEmpty()) {
			menu.addImageSubMenu("List Views", null, subMenu -> {
				for (ListView view : views.getListViews()) {
					subMenu.addItem(view.getLabel(), () -> {
						actionsBar.setQueryLabel("List View: " + view.getLabel());
						showQuery(queryState.getConnection(),
								queryState.getConnection().getListViewSoql(sobject, view));
					});
				}
			});
		}

	}

	@Override
	public boolean isChildSplitAvailable() {
		return !this.viewOptions.isHideChildRecords() && hasChildRecords();
	}

	@Override
	public boolean isErrorFree() {
		return Dtils.isBlank(errorMessage);
	}

	@Override
	public boolean hasGrid() {
		return this.grid != null;
	}

	/**
	 * Reports only the refreshRecords job; queries and batch fetches are tracked by isLoading
	 * instead.
	 */
	@Override
	public boolean isBusy() {
		return this.refreshJob.isBusy();
	}

	public ActionsBar getActionsBar() {
		return actionsBar;
	}

	/**
	 * Copies selected records as Apex source. A delete produces one statement listing the quoted
	 * Ids of the records that have one. Insert and update build one constructor per record with a
	 * variable such as "myObject1", followed by an insert or update statement. Null values and
	 * fields the object does not define are left out, insert keeps only creatable fields, and
	 * update keeps updatable fields plus the Id field.
	 */
	public void copyAsApex(DmlOperation changeType) {
		GridSelection selection = getSelection();
		if (selection == null || !isCreateable())
			return;

		List<SfdcRecord> selectedRecords = new ArrayList<>();
		for (int i = 0; i < queryState.getRecords().size(); i++) {
			boolean selectedRow = isFormMode() ? selection.isColumnSelected(i) : selection.isRowSelected(i);
			if (selectedRow)
				selectedRecords.add(queryState.getRecord(i));
		}

		if (selectedRecords.isEmpty())
			return;

		List<String> lines = new ArrayList<>();

		SobjectDetails sobject = queryState.getSobject();

		if (changeType == DmlOperation.delete) {
			List<String> ids = selectedRecords.stream().filter(r -> Dtils.isNotBlank(r.getId()))
					.map(r -> r.getId()).collect(Collectors.toList());
			lines.add("delete from " + sobject.getName() + " where id in "
					+ Dtils.join(ids, "(\n    '", "',\n    '", "'\n);"));
		} else {
			int count = 0;
			for (SfdcRecord record : selectedRecords) {
				count++;
				lines.add("");
				List<String> recordFields = new ArrayList<>();
				record.getValues().forEach((field, fieldValue) -> {
					Object value = fieldValue == null ? null : fieldValue.getValue();

					SobjectField sobjectField = sobject.getField(field);
					if (sobjectField == null || value == null)
						return;

					if (changeType == DmlOperation.insert && !sobjectField.isCreateable())
						return;
					if (changeType == DmlOperation.update && (!sobjectField.isId() && !sobjectField.isUpdateable()))
						return;

					String element = "    " + sobjectField.getName() + " = ";

					if (sobjectField.isTypeDatetime()) {
						// Datetimes are written in UTC as "yyyy-MM-dd HH:mm:ss" inside
						// DateTime.valueOfGmt, so the pasted code gives the same instant whatever
						// the running user's time zone.
						DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
								.withZone(ZoneId.of("Z"));

						element += " DateTime.valueOfGmt('" + formatter.format(TypeUtils.toDateTime(value)) + "')";
					} else if (sobjectField.isTypeDate()) {
						DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneId.of("Z"));

						element += " Date.valueOf('" + formatter.format(TypeUtils.toDate(value)) + "')";
					} else if (sobjectField.isTypeBoolean() || sobjectField.isTypeNumberBased()) {
						// Booleans and numbers are written bare; other values become quoted
						// strings, so a value like It's is written as 'It\'s' and newlines as \n.
						element += value;
					} else {
						// escape backslashes and quotes so the Apex string literal stays valid
						element += "'" + value.toString().replace("\\", "\\\\").replace("'", "\\'")
								.replaceAll("\n", "\\\\n") + "'";
					}

					recordFields.add(element);
				});

				// Sorting the elements orders them by field name, because each element starts with
				// it.
				Collections.sort(recordFields);

				String varName = toCamelField(sobject.getName()) + count;
				lines.add(sobject.getName() + " " + varName + " = new " + sobject.getName() + "(");
				lines.add(Dtils.join(recordFields, ",\n"));
				lines.add(");");
				lines.add((changeType == DmlOperation.insert ? "insert" : "update") + " " + varName + ";");
			}
		}

		if (!lines.isEmpty()) {
			// The text is trimmed to drop the blank line that starts the first record.
			UiHelper.copyToClipboard(lines.stream().collect(Collectors.joining("\n")).trim());
		}
	}

	/**
	 * Copies the selected records as "Field: value" lines, with a blank line before each record.
	 * Dates and datetimes use the UI formatters, and null values and unknown fields are skipped.
	 */
	public void copyRecordsAsText() {
		GridSelection selection = getSelection();
		if (selection == null || !selection.hasSelection())
			return;

		List<SfdcRecord> selectedRecords = new ArrayList<>();
		for (int i = 0; i < queryState.getRecords().size(); i++) {
			boolean selectedRow = isFormMode() ? selection.isColumnSelected(i) : selection.isRowSelected(i);
			if (selectedRow)
				selectedRecords.add(queryState.getRecord(i));
		}

		if (selectedRecords.isEmpty())
			return;

		List<String> lines = new ArrayList<>();

		SobjectDetails sobject = queryState.getSobject();

		for (SfdcRecord record : selectedRecords) {
			lines.add("");
			record.getValues().forEach((field, fieldValue) -> {
				SobjectField sobjectField = sobject.getField(field);
				Object value = fieldValue == null ? fieldValue : fieldValue.getValue();
				if (sobjectField == null || value == null)
					return;

				String strValue = null;
				if (sobjectField.isTypeDatetime()) {
					strValue = UiHelper.formatDateTime(TypeUtils.toDateTime(value));
				} else if (sobjectField.isTypeDate()) {
					strValue = UiHelper.formatDate(TypeUtils.toDate(value));
				} else {
					strValue = value.toString();
				}

				lines.add(sobjectField.getName() + ": " + strValue);
			});
		}

		UiHelper.copyToClipboard(Dtils.join(lines, "\n").trim());
	}

	public void copySoql() {
		if (Dtils.isNotBlank(queryState.getSoql()))
			UiHelper.copyToClipboard(queryState.getSoql());
	}

	/**
	 * Copies the selected cells as a classic text table with a header row. Headers come from row 0
	 * of the column header layer. Each column is as wide as its grid column divided by 6, but at
	 * least 10; for example, a width of 120 gives 20 and 30 gives 10. The column index is offset
	 * by one when reading widths.
	 */
	public void exportAsTable() {
		GridSelection selection = getSelection();
		if (selection == null || !selection.hasSelection())
			return;

		TextTableExportOptions options = new TextTableExportOptions();
		options.setStyle(TextTableExportStyle.CLASSIC);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TextTableExporter exporter = new TextTableExporter(options, out);
		exporter.getOptions().setPrintHeaders(true);
		exporter.getOptions().setLineSeparator(LineSeparatorType.NATIVE);

		List<Column> textColumns = new ArrayList<>();
		for (int i = 0; i < selection.getSelectedColumns().size(); i++) {
			String header = TypeUtils
					.toString((gridLayer != null ? gridLayer : valueLayer).getDataValue(selection.getSelectedColumns().get(i), 0));
			int width = grid.getColumnWidth(selection.getSelectedColumns().get(i) + 1);
			textColumns.add(new StringColumn(header, Math.max(10, width / 6)));
		}

		exporter.addColumns(textColumns.toArray(new StringColumn[textColumns.size()]));

		for (int i = 0; i < selection.getSelectedRows().size(); i++) {
			List<Object> rowData = new ArrayList<>();
			for (int j = 0; j < selection.getSelectedColumns().size(); j++) {
				// Form mode has only its own layers: records are its columns and fields its rows.
				Object value = gridView != null ? gridView.getValueAt(grid.getSelectedColumn(j), grid.getSelectedRow(i))
						: recordsLayer.getDataValue(grid.getSelectedColumn(j), grid.getSelectedRow(i));
				rowData.add(TypeUtils.toString(value));
			}

			exporter.addRow(rowData.toArray());
		}

		exporter.finishExporting();

		UiHelper.copyToClipboard(new String(out.toByteArray(), StandardCharsets.UTF_8).trim());
	}

	/**
	 * Quotes each selected value and joins them with commas, for example "'a', 'b', null". Null
	 * values and the null display string become a bare null, ready for a SOQL IN list.
	 */
	public void copySelectedIds() {
		String ids = grid.getSelectedCells().stream().map(
				cell -> cell.getDataValue() == null || cell.getDataValue().equals(Preferences.getSoqlNullString()) ? "null"
						: "'" + cell.getDataValue() + "'")
				.collect(Collectors.joining(", "));
		if (Dtils.isNotBlank(ids))
			UiHelper.copyToClipboard(ids);
	}

	/**
	 * Shows the full value of one cell, titled with its field name when the cell maps to a field.
	 */
	public void showCellValue(CellPosition pos) {
		SobjectField field = getSobjectFieldAt(pos.getColumnIndex(), pos.getRowIndex());

		Object value = getDataValue(pos.getColumnIndex(), pos.getRowIndex());

		UiHelper.showValue((field == null ? "" : (field.getName() + " - ")) + "Value", value);
	}

	/**
	 * Runs the current SOQL again in an editor with the stored query name and execution options;
	 * nothing happens when there is no SOQL.
	 */
	@Override
	public void openInEditor(SalesforceConnection connection) {
		if (Dtils.isNotBlank(queryState.getSoql())) {
			ExecutionUtils.runSoqlFromSource(null, connection.getConnection(), queryName, queryState.getSoql(),
					executionOptions, UiHelper.currentContextId());
		}
	}

	/**
	 * Joins the selected values with spaces; openSelectedIdsInEditor then extracts Ids from this
	 * text.
	 */
	public String getSelectedValuesText() {
		return grid.getSelectedCells().stream()
				.map(cell -> (cell.getDataValue() == null) ? "null" : cell.getDataValue().toString())
				.collect(Collectors.joining(" "));
	}

	public void openSelectedIdsInEditor() {
		ActionsManager.INSTANCE.openIdsInEditor(queryState.getConnection(), UiHelper.extractIdentifiers(getSelectedValuesText()));
	}

	private void notifyTitleChanged() {
		if (this.titleConsumer != null)
			titleConsumer.accept(getTitle(true).toString());
	}

	/**
	 * Starts with "Soql Error" after a failure, otherwise with the title or, when defaultText is
	 * set, "Soql Result", and then appends the object and connection names. With no leading text
	 * the result starts with " - ", and the trim and strip remove it; for example, " - Contact -
	 * Dev" becomes "Contact - Dev".
	 */
	public String getTitle(boolean defaultText) {
		StringBuilder title = new StringBuilder();
		if (errorMessage != null)
			title.append("Soql Error");
		else
			title.append(Dtils.firstNotBlank(this.soqlTitle, defaultText ? "Soql Result" : ""));

		if (this.queryState.getSobject() != null) {
			title.append(" - ");
			title.append(this.queryState.getSobject().getName());
		}

		if (this.queryState.getConnection() != null) {
			title.append(" - ");
			title.append(this.queryState.getConnection().getName());
		}

		return StringUtils.stripStart(title.toString().trim(), "- ");
	}

	/**
	 * Maps the selected columns to field names through gridView, which exists only in normal mode.
	 */
	public List<Field> getFields() {
		return getSelection().getSelectedColumns().stream().map(col -> new Field(gridView.getFieldName(col)))
				.collect(Collectors.toList());
	}

	public SobjectField getFieldAt(int field) {
		return queryState.getSobjectField(field);
	}

	public void applyAction(ApplyScope mode, FieldAction action) {
		applyActionValue(mode, action, null);
	}

	/**
	 * The value is resolved once before the loop, so a prompted value or the current time is the
	 * same for every cell. Formula actions go through applyToRecords instead. Blank scope touches
	 * only null cells and non-blank scope only non-null cells; append joins the old and new values
	 * with a semicolon, so "A" and "B" give "A;B".
	 */
	public void applyActionValue(ApplyScope mode, FieldAction action, Object value) {
		Object newValue = action == FieldAction.specified_value ? value : resolveActionValue(action);

		if (action == FieldAction.formula) {
			applyToRecords(mode);
		} else {
			getSelection().getSelectedRows().forEach(row -> {
				getSelection().getSelectedColumns().forEach(col -> {
					Object rowValue = getCellValue(col, row);

					if (mode == ApplyScope.selected_blanks && rowValue != null)
						return;
					if (mode == ApplyScope.selected_nonblanks && rowValue == null)
						return;

					if (mode == ApplyScope.selected_all) {
						setCellValue(col, row, newValue);
					} else if (mode == ApplyScope.append) {
						setCellValue(col, row, rowValue + ";" + newValue);
					} else {
						setCellValue(col, row, newValue);
					}
				});
			});
		}

		grid.redraw();
	}

	/**
	 * Keeps only the selected fields the object marks updatable, and throws a BusinessException
	 * naming them when none are. The formula dialog previews values of the selected records, and
	 * cancelling throws UserCanceledException. Each record's values are copied into a map before
	 * its fields are written, so the formula sees the original values even after an earlier field
	 * of the same record has changed. Values are written through rec.updateField, not
	 * updateFieldValue.
	 */
	private void applyToRecords(ApplyScope mode) {
		List<com.raldefen.common.core.model.Field> fields = getFields();

		List<com.raldefen.common.core.model.Field> updateableFields = fields.stream().filter(f -> {
			SobjectField sobjectField = queryState.getSobject().getField(f.getName());
			if (sobjectField == null || !sobjectField.isUpdateable())
				return false;
			return true;
		}).collect(Collectors.toList());

		if (updateableFields.isEmpty())
			throw new BusinessException("All selected Fields " + Dtils.mapValues(fields, (f) -> f.getName())
					+ " are non-updatable. Please select one or more Fields which are updatable and try again.");

		List<Map<String, Object>> sampleData = Dtils.mapValues(getSelectedRecords(), rec -> {
			return recordValueMap(updateableFields, rec);
		});

		FormulaDialog dlg = new FormulaDialog(UiHelper.getShell(), updateableFields, sampleData);
		if (!UiHelper.isOk(dlg.open()))
			throw new UserCanceledException();

		String formula = dlg.getFormula();
		getSelectedRecords().forEach(rec -> {
			Map<String, Object> recordData = recordValueMap(updateableFields, rec);

			for (com.raldefen.common.core.model.Field field : updateableFields) {
				Object recordValue = recordData.get(field.getName());

				if (mode == ApplyScope.selected_blanks && recordValue != null)
					continue;
				if (mode == ApplyScope.selected_nonblanks && recordValue == null)
					continue;

				Object fieldValue = recordData.get(field.getName());
				rec.updateField(field.getName(), FormulaEvaluator.instance.evaluate(formula, recordData, field, fieldValue));
			}
		});

	}

	/**
	 * The map ignores key case, so formula references match field names in any letter case.
	 */
	private Map<String, Object> recordValueMap(List<Field> fields, SfdcRecord record) {
		Map<String, Object> recordData = Dtils.newMapIgnoreCase();
		for (Field field : fields) {
			Object value = record.getValue(field.getName());
			recordData.put(field.getName(), value);
		}
		return recordData;
	}

	/**
	 * Reads from the records layer in form mode and from the grid body otherwise, the same split
	 * as setCellValue.
	 */
	private Object getCellValue(int col, int row) {
		if (isFormMode()) {
			return recordsLayer.getDataValue(col, row);
		} else {
			return gridView.getDataValue(col, row);
		}
	}

	private void setCellValue(int col, int row, Object value) {
		if (isFormMode())
			recordsLayer.setDataValue(col, row, value);
		else
			gridView.setDataValue(col, row, value);
	}

	/**
	 * set_null and formula both give null, and formula values are computed later in
	 * applyToRecords. new_value prompts for text and throws UserCanceledException on cancel. The
	 * current user's Id, username and email come from the connection's active session. Any other
	 * action throws.
	 */
	private Object resolveActionValue(FieldAction action) {
		switch (action) {
			case set_null:
			case formula:
				return null;
			case set_true:
				return true;
			case set_false:
				return false;
			case current_datetime:
				return ZonedDateTime.now();
			case current_date:
				return LocalDate.now();
			case new_value:
				InputDialog dlg = new InputDialog(UiHelper.getShell(), "Enter New Value",
						"Enter new value to be set", "", true);
				if (!UiHelper.isOk(dlg.open()))
					throw new UserCanceledException("");
				return dlg.getValue();

			case current_user_id:
				return queryState.getConnection().getActiveSession().getUserId();
			case current_user_username:
				return queryState.getConnection().getActiveSession().getUsername();
			case current_user_email:
				return queryState.getConnection().getActiveSession().getEmail();
			default:
				throw new RuntimeException("Action " + action + " is not supported");
		}
	}
}
