/*
 * Builds the Dataloads screen as three linked areas: a dataload table with its steps beside it,
 * and below them a runs table with the steps of the chosen run. Picking a dataload stores its id
 * in dataloadId, which refreshRuns uses to load that dataload's runs from DataloadService;
 * refreshRunSteps then fills the lower-right table from the chosen run, and refreshSteps fills the
 * upper-right table from the dataload. Changes arrive as events through the Subscriptions field,
 * and each handler moves its work onto the UI thread before touching widgets. Column values for
 * runs and steps are computed here from the steps' ProcessingStats and timestamps.
 */
package com.raldefen.realfire.internal.dataload.ui;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.Dataload;
import com.raldefen.dataloader.common.model.DataloadRun;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.common.model.ProcessingStats;
import com.raldefen.dataloader.common.model.RunStatus;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.widgets.MessagePanel;
import com.raldefen.realfire.internal.common.table.DataTableWidget;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.widgets.ResizableSplitPane;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.dataload.DataloadService;
import com.raldefen.realfire.internal.event.Event2;
import com.raldefen.realfire.internal.event.EventType;
import com.raldefen.realfire.internal.event.Subscriptions;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.ui.ImageProvider;
import com.raldefen.realfire.internal.ui.Utils;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class DataloadsView extends SubscribedComposite {

	/**
	 * Every service call in this view goes through this shared instance, except onDataloadUpdated,
	 * which reads DataloadService.instance directly.
	 */
	private DataloadService dataloadController = DataloadService.instance;
	private Subscriptions eventBus = new Subscriptions();
	
	/**
	 * Id of the dataload whose runs are shown. It is written by selectDataload and
	 * onDataloadSelectionChanged and read by refreshRuns, refreshRunSteps and onRunUpdated; while
	 * it is null the runs table is cleared.
	 */
	private String dataloadId;

	private DatatableViewer<DataloadRun> runsTable;

	private DataTableWidget<Dataload> dataloadsTable;

	private DataTableWidget<DataloadStep> stepsTable;

	private Toolbar toolbar;

	private DatatableViewer<DataloadStep> runStepsTable;
	
	public DataloadsView(Composite parent) {
		super(parent, SWT.NONE);
		// Without the Enterprise feature, only a message panel is added and the constructor
		// returns early. The tables stay null, no events are subscribed and no loading job starts.
		if (!LicenseFeatures.INSTANCE.isEnterprise()) {
			new MessagePanel(this, "Dataloads feature is available in Enterprise edition");
			return;
		}
		
		// The toolbar is created before the tables, yet its search callback reads dataloadsTable
		// only when it runs, after the table exists.
		createToolbar(this);
		SashForm mainSash = new ResizableSplitPane(this, SWT.NONE);
		mainSash.setLayoutData(Utils.fillGridData());
		mainSash.setOrientation(SWT.VERTICAL);
		
		SashForm dataloadSash = new ResizableSplitPane(mainSash, SWT.NONE);
		dataloadSash.setOrientation(SWT.HORIZONTAL);
		dataloadSash.setLayoutData(Utils.fillGridData());

		// The dataload table must exist before createStepsTable, because both tables register
		// fillContextMenu, which reads dataloadsTable.
		createDataloadsTable(dataloadSash);
		createStepsTable(dataloadSash);

		createRunsPane(mainSash);

		// The weights are relative: 255 against 123 gives the upper half about 67% of the height.
		// In the line below, 300 against 100 gives the dataload table 75% of the width.
		mainSash.setWeights(new int[] { 255, 123 });
		dataloadSash.setWeights(new int[] { 300, 100 });
		
		eventBus.subscribe(EventType.Dataload_Added, this::onDataloadsChanged);
		eventBus.subscribe(EventType.Dataloads_Updated, this::onDataloadsChanged);
		eventBus.subscribe(EventType.Dataload_Updated, this::onDataloadUpdated);
		eventBus.subscribe(EventType.Dataload_Deleted, this::onDataloadDeleted);
		eventBus.subscribe(EventType.DataloadRun_Added, this::onRunsChanged);
		eventBus.subscribe(EventType.DataloadRun_Updated, this::onRunUpdated);
		eventBus.subscribe(EventType.DataloadRun_Deleted, this::onRunsChanged);

		// The first list is fetched inside a background job so the constructor does not wait for
		// the service.
		Utils.createJob("Loading dataloads", monitor -> loadDataloads());
	}

	/**
	 * Runs in the background job. The list is fetched off the UI thread, then the table is filled
	 * and a first dataload is picked on the UI thread.
	 */
	private void loadDataloads() {
		List<Dataload> dataloads = dataloadController.listDataloads();
		Utils.runInUiThread(() -> {
			dataloadsTable.setItems(dataloads);
			restoreSelection(null);
		});
	}

	private void createToolbar(Composite parent) {
		toolbar = new Toolbar(parent);
		toolbar.addSearch(text -> dataloadsTable.applyFilter(text));
		toolbar.addSeparator();
		toolbar.addButton("New", "Create new Dataload", () -> Utils.executeCommand2("com.raldefen.realfire.ui.command.NewDataload"));
		toolbar.addEditItem(() -> editSelectedDataload());
		toolbar.addEditSingleItem(() -> editSingleDataload());
		toolbar.addDeleteItem(() -> deleteSelectedDataloads());
		toolbar.addSeparator();
		toolbar.addOpenItem(() -> runSelectedDataload());
		toolbar.addSeparator();
		toolbar.build();
	}

	/**
	 * Opens the editor only when dataloadsTable.getItems() returns exactly one dataload. With none
	 * or several it shows a warning instead.
	 */
	private void editSelectedDataload() {
		List<Dataload> dataloads = dataloadsTable.getItems();
		if (dataloads.size() != 1) {
			toolbar.showWarning("Please select one Dataload and try again");
			return;
		}
		dataloadController.openDataloadEditor(dataloads.get(0));
	}

	private void runSelectedDataload() {
		Dataload dataload = dataloadsTable.getFirstItem();
		if (dataload == null) {
			toolbar.showWarning("Please select a dataload and try again");
			return;
		}
		dataloadController.runDataload(dataload);
	}

	@Override
	public void dispose() {
		// Event subscriptions are dropped before the widgets are disposed, so handlers posted
		// later find nothing registered for this view.
		eventBus.unsubscribe();
		super.dispose();
	}

	private void createStepsTable(SashForm parent) {
		SubscribedPanel panel = new SubscribedPanel(parent, SWT.NONE);
		
		Label title = new Label(panel, SWT.NONE);
		title.setText("Selected Dataload Steps");
		
		DataTableBuilder<DataloadStep> builder = new DataTableBuilder<>();
		builder.setName(getClass().getCanonicalName() + ".steps");
		builder.setMenuContributor(menu -> fillContextMenu(menu));
		builder.setCheckable(false);
		builder.addColumn("Step#", 50, t -> t.getIndex());
		builder.addColumn("Step Name", 150, t -> t.getName());
		builder.addColumn("Type", 75, t -> t.getType().getLabel());
		builder.addBooleanColumn("Active", 50, t -> t.isActive());
		builder.addColumn("Source", 400, t -> sourceUrl(t));
		builder.addColumn("Destination", 400, t -> destinationUrl(t));

		stepsTable = new DataTableWidget<>(panel, builder);
	}

	/**
	 * Returns null when the step has no input, which leaves the Source cell empty.
	 */
	private String sourceUrl(DataloadStep t) {
		return t.getInput() == null ? null : t.getInput().getUrl();
	}
	
	private String destinationUrl(DataloadStep t) {
		return t.getOutput() == null ? null: t.getOutput().getUrl();
	}

	/**
	 * Records the id, marks the dataload in the table, then reloads both detail tables. The id has
	 * to be set first, because refreshRuns reads it.
	 */
	private void selectDataload(Dataload dataload) {
		dataloadId = dataload.getId();
		dataloadsTable.onItemSelected(dataload);
		refreshRuns();
		refreshSteps();
	}

	/**
	 * Used for added and bulk-updated events. When the event carries a Dataload, the view moves to
	 * it, so a newly added dataload becomes the current one.
	 */
	private void onDataloadsChanged(Event2 event) {
		Utils.runInUiThread(() -> {
			// The view may already be closed by the time this queued task runs.
			if (Utils.isDisposed2(runsTable)) {
				return;
			}
			dataloadsTable.setItems(dataloadController.listDataloads());
			dataloadsTable.refresh();
			runsTable.refreshAll();
			
			Dataload d = (Dataload) event.getData();
			if (d != null) {
				selectDataload(d);
			}
		});
	}
	
	private void onDataloadDeleted(Event2 event) {
		Utils.runInUiThread(() -> {
			if (runsTable.isDisposed() || !event.hasData()) {
				return;
			}
			dataloadsTable.setItems(dataloadController.listDataloads());
			refreshRuns();
			refreshSteps();
		});
	}

	/**
	 * Ignores updates to any dataload other than the selected one. Matching is by id, so an
	 * updated copy of the selected dataload still reloads everything.
	 */
	private void onDataloadUpdated(Event2 event) {
		Utils.runInUiThread(() -> {
			if (runsTable.isDisposed() || !event.hasData()) {
				return;
			}
			if (selectedDataload() == null) {
				return;
			}
			Dataload dl = (Dataload) event.getData();
			Dataload selected = selectedDataload();
			if (!dl.getId().equals(selected.getId())) {
				return;
			}
			dataloadsTable.setItems(DataloadService.instance.listDataloads());
			refreshRuns();
			refreshSteps();
		});
	}

	/**
	 * Reloads runs only when the run belongs to the dataload now shown. A progress update for
	 * another dataload's run leaves the tables as they are.
	 */
	private void onRunUpdated(Event2 event) {
		Utils.runInUiThread(() -> {
			if (runsTable.isDisposed() || !event.hasData()) {
				return;
			}
			if (dataloadId == null) {
				return;
			}
			DataloadRun run = (DataloadRun) event.getData();
			if (!dataloadId.equals(run.getDataload_id())) {
				return;
			}
			refreshRuns();
		});
	}

	// Selects the first dataload when nothing is selected yet
	private void restoreSelection(Event2 event) {
		if (dataloadsTable.isDisposed()) {
			return;
		}
		List<Dataload> dataloads = dataloadController.listDataloads();
		if (dataloads.isEmpty()) {
			return;
		}
		if (dataloadsTable.getFirstItem() == null) {
			dataloadsTable.onItemSelected(dataloads.get(0));
			onRunsChanged(null);
			refreshSteps();
		}
	}

	/**
	 * The runs are reloaded first. When the event carries a run, a Dataload holding only that
	 * run's dataload id is then passed to onItemSelected.
	 */
	private void onRunsChanged(Event2 event) {
		Utils.runInUiThread(() -> {
			refreshRuns();
			DataloadRun run = event == null? null : (DataloadRun) event.getData();
			if (run != null) {
				refreshRuns();
				dataloadsTable.onItemSelected(new Dataload().setId(run.getDataload_id()));
			}
		});
	}

	/**
	 * Shows the runs of the dataload in dataloadId. The run steps are always rebuilt afterwards,
	 * so they never show a run from a previous list.
	 */
	private void refreshRuns() {
		if (runsTable.isDisposed()) {
			return;
		}
		Dataload dataload;
		if (dataloadId == null) {
			runsTable.setItems(null);
		} else {
			dataload = dataloadController.findDataloadById(dataloadId);
			runsTable.setItems(dataloadController.listRuns(dataload));
		}
		refreshRunSteps();
	}

	/**
	 * When no run is selected but a dataload is current, the first run in the filtered order is
	 * selected automatically. The table then shows the steps held by the run's own dataload,
	 * together with each step's run status and stats.
	 */
	private void refreshRunSteps() {
		DataloadRun run = runsTable.getSelectedItem();
		if (run == null && dataloadId != null && !runsTable.getFilteredRecords().isEmpty()) {
			run = runsTable.getFilteredRecords().get(0);
			runsTable.select(run);
		}
		// A run without an attached dataload has no steps to show, so the table is cleared rather
		// than left holding stale rows.
		if (run == null || run.getDataload() == null) {
			runStepsTable.setItems(null);
			return;
		}
		runStepsTable.setItems(run.getDataload().getSteps());		
	}

	private void createDataloadsTable(SashForm parent) {
		DataTableBuilder<Dataload> builder = new DataTableBuilder<>();
		builder.setName(getClass().getCanonicalName() + ".jobs");
		builder.setMenuContributor(menu -> fillContextMenu(menu));
		builder.setOpenHandler((dataloads -> openDataloads(dataloads)));
		builder.setSelectionHandler((dataload -> onDataloadSelectionChanged(dataload)));
		builder.setCheckable(false);
		builder.setFilterListener(text -> toolbar.setSearchText(text));
		builder.addColumn("Name", 200, t -> t.getName());
		builder.addDateColumn("Created At", 150, t -> t.getCreated_at());
		// The count is null rather than 0 when the dataload has no step list, so the cell stays
		// blank.
		builder.addNumericColumn("# of Steps", 75, t -> t.getSteps() == null ? null : t.getSteps().size());
		builder.addColumn("Step Type(s)", 100, t -> stepTypes(t));
		builder.addColumn("Step Source(s)", 400, t -> stepSources(t));
		builder.addColumn("Step Destination(s)", 400, t -> stepDestinations(t));

		dataloadsTable = new DataTableWidget<>(parent, builder);
	}

	/**
	 * Opens the editor for the first dataload only. A null first entry opens a new dataload
	 * instead, and an empty list does nothing.
	 */
	private void openDataloads(List<Dataload> dataloads) {
		if (dataloads.isEmpty()) {
			return;
		}
		Dataload t = dataloads.get(0);
		if (t != null) {
			dataloadController.openDataloadEditor(t);
		} else {
			dataloadController.openNewDataload();
		}
	}

	/**
	 * Selection handler of the dataload table. Only the first entry is used, and a null entry
	 * clears dataloadId, so the runs table empties.
	 */
	private void onDataloadSelectionChanged(List<Dataload> dataload) {
		if (dataload.isEmpty()) {
			return;
		}
		Dataload d = dataload.get(0);
		dataloadId = d == null? null : d.getId();
		refreshRuns();
		refreshSteps();
	}

	/**
	 * Does nothing when no dataload is selected, so the steps table keeps its last rows. Indices
	 * are filled on the dataload before its steps are shown in the Step# column.
	 */
	private void refreshSteps() {
		Dataload d = selectedDataload();
		if (Utils.isDisposed2(stepsTable) || d == null) {
			return;
		}
		d.fillStepIndices();
		stepsTable.setItems(d.getSteps());
	}

	/**
	 * Lists each step type label once, in first-seen order. For example, steps of types A, B, A
	 * give "A, B".
	 */
	private String stepTypes(Dataload t) {
		if (t.getSteps() == null) {
			return null;
		}
		return t.getSteps().stream()
				.map(step -> step.getType().getLabel())
				.distinct()
				.collect(Collectors.joining(", "));
	}

	/**
	 * Steps without an input URL are skipped and repeated URLs appear once. Sources a, null, a, b
	 * give "a, b", and a list with no URLs gives an empty string.
	 */
	private String stepSources(Dataload t) {
		if (t.getSteps() == null) {
			return null;
		}
		return t
				.getSteps().stream()
				.map(step -> step.getInput() == null ? null : step.getInput().getUrl())
				.filter(Objects::nonNull)
				.distinct()
				.collect(Collectors.joining(", "));
	}
	
	/**
	 * Works like stepSources but over the output URLs.
	 */
	private String stepDestinations(Dataload t) {
		if (t.getSteps() == null) {
			return null;
		}
		List<String> destinations = t
				.getSteps()
				.stream()
				.map(step -> step.getOutput() == null ? null : step.getOutput().getUrl())
				.filter(Objects::nonNull)
				.distinct()
				.collect(Collectors.toList());
		return destinations.stream().collect(Collectors.joining(", "));
	}


	/**
	 * Shared by the dataload and step tables, but it checks only the dataload table. "New" is
	 * offered only while that table reports no first item.
	 */
	private void fillContextMenu(MenuBuilder menu) {
		if (dataloadsTable.getFirstItem() == null) {
			menu.addAction(Utils.createAction("New", () -> {
				Utils.executeCommand2("com.raldefen.realfire.ui.command.NewDataload");
			}));
		}
	}

	private void editSingleDataload() {
		List<Dataload> dataloads = dataloadsTable.getItems();
		if (dataloads.size() != 1) {
			toolbar.showWarning("Please select one Dataload and try again");
			return;
		}
		dataloadController.openDataloadEditor(dataloads.get(0));
	}

	/**
	 * Passes the whole list from dataloadsTable.getItems() to the service. The table is not
	 * updated here; an event handler updates it if the service publishes the change.
	 */
	private void deleteSelectedDataloads() {
		List<Dataload> dataloads = dataloadsTable.getItems();
		if (!dataloads.isEmpty()) {
			dataloadController.deleteDataloads(dataloads);
		} else {
			toolbar.showWarning("No dataloads are selected. Please select a dataload and try again.");
		}
	}

	private void createRunsPane(SashForm parent) {
		SashForm sash = new ResizableSplitPane(parent, SWT.NONE);

		sash.setOrientation(SWT.HORIZONTAL);
		sash.setLayoutData(Utils.fillGridData());

		createRunsTable(sash);
		createRunStepsTable(sash);

		sash.setWeights(new int[] { 300, 100 });
	}

	private void createRunsTable(SashForm parent) {
		SubscribedPanel panel = new SubscribedPanel(parent, SWT.NONE);
		
		Label title = new Label(panel, SWT.NONE);
		title.setText("Selected Dataload Runs");

		DataTableBuilder<DataloadRun> builder = new DataTableBuilder<>();
		builder.setName(getClass().getCanonicalName() + ".runs.v2");
		builder.setOpenHandler((runs -> openRuns(runs)));
		builder.setCheckable(false);
		builder.setSelectionHandler(runs -> refreshRunSteps());

		// A run number of 0 or below shows as a blank cell.
		builder.addNumericColumn("Run#", 50, t -> t.getRun_num() > 0? t.getRun_num(): null);
		builder.addBooleanColumn("Dry Run", 50, t -> t.isDry_run());
		builder.addColumn("Status", 100, t -> runStatusLabel(t), t -> ImageProvider.getObjectImage(t));
		builder.addColumn("Message", 200, t -> t.getMessage());
		builder.addColumn("Task", 200, t -> t.getTask());
		builder.addColumn("Current Step", 100, t -> currentStepLabel(t));
		builder.addColumn("Completed %", 50, t -> completedPercent(t));
		builder.addNumericColumn("Total", 50, t -> totalCount(t));
		builder.addNumericColumn("Done", 50, t -> doneCount(t));
		builder.addNumericColumn("Success", 50, t -> successCount(t));
		builder.addNumericColumn("Errors", 50, t -> errorCount(t));
		builder.addNumericColumn("Skipped", 50, t -> skippedCount(t));
		builder.addDateColumn("Started At", 275, t -> t.getStarted_at());
		builder.addColumn("Elapsed Time", 275, t -> runElapsedTime(t));
		
		runsTable = new DatatableViewer<>(panel, builder);
	}

	private void createRunStepsTable(SashForm parent) {
		SubscribedPanel panel = new SubscribedPanel(parent, SWT.NONE);

		Label title = new Label(panel, SWT.NONE);
		title.setText("Selected Run Steps");

		DataTableBuilder<DataloadStep> builder = new DataTableBuilder<>();
		builder.setName(getClass().getCanonicalName() + ".run.steps");
		builder.setCheckable(false);

		builder.addColumn("Step#", 50, t -> t.getIndex());
		builder.addColumn("Step Name", 150, t -> t.getName());
		builder.addColumn("Status", 100, t -> t.getRun_status(), t -> ImageProvider.getObjectImage(t));
		builder.addColumn("Message", 200, t -> t.getRun_message());
		builder.addColumn("Completed %", 50, t -> stepCompletedPercent(t));
		builder.addNumericColumn("Total", 50, t -> statsValue(t,s -> s.getTotal()));
		builder.addNumericColumn("Done", 50, t -> statsValue(t,s -> s.getDone()));
		builder.addNumericColumn("Success", 50, t -> statsValue(t, s -> s.getSuccess()));
		builder.addNumericColumn("Errors", 50, t -> statsValue(t, s -> s.getErrors()));
		builder.addNumericColumn("Skipped", 50, t -> statsValue(t, s -> s.getSkipped()));
		builder.addColumn("Type", 75, t -> t.getType().getLabel());
		builder.addBooleanColumn("Active", 50, t -> t.isActive());
		
		builder.addDateColumn("Started At", 275, t -> t.getStarted_at());
		builder.addColumn("Elapsed Time", 275, t -> stepElapsedTime(t));
		
		runStepsTable = new DatatableViewer<>(panel, builder);
	}

	/**
	 * Applies the given getter to the step's stats, or returns null when the step has no stats, so
	 * every numeric stats column of a step stays blank together.
	 */
	private Integer statsValue(DataloadStep t, Function<ProcessingStats, Integer> mapping) {
		if (t.getStats() == null) {
			return null;
		}
		return mapping.apply(t.getStats());
	}

	// Opens the run log when the run has no output or status files, otherwise opens those files
	private void openRuns(List<DataloadRun> runs) {
		if (runs.isEmpty()) {
			return;
		}
		// Only the first run is opened. The output and status files are opened together whenever
		// either list of URLs is non-empty.
		DataloadRun r = runs.get(0);
		if (dataloadController.getOutputUrls(r).isEmpty() && dataloadController.getStatusUrls(r).isEmpty()) {
			dataloadController.openRunLog(r);
		} else {
			dataloadController.openOutputFiles(r);
			dataloadController.openStatusFiles(r);
		}
	}

	private String currentStepLabel(DataloadRun t) {
		DataloadStep step = processingStep(t);
		return step == null ? null: "Step# " + step.getIndex() + " - " + step.getName();
	}

	/**
	 * Returns null for a missing or negative index or a missing dataload. Otherwise the index is
	 * used directly into the dataload's step list.
	 */
	private DataloadStep processingStep(DataloadRun t) {
		if (t.getProcessing_step_index() != null && t.getProcessing_step_index() >= 0 && t.getDataload() != null) {
			return t.getDataload().getSteps().get(t.getProcessing_step_index());
		}
		return null;
	}

	private Integer totalCount(DataloadRun t) {
		return sumStats(t, s -> s.getTotal());
	}
	
	private Integer skippedCount(DataloadRun t) {
		return sumStats(t, s -> s.getSkipped());
	}

	private Integer errorCount(DataloadRun t) {
		return sumStats(t, s -> s.getErrors());
	}

	private Integer doneCount(DataloadRun t) {
		return sumStats(t, s -> s.getDone());
	}

	private Integer successCount(DataloadRun t) {
		return sumStats(t, s -> s.getSuccess());
	}

	/**
	 * Percent of done over total for the whole run, with both values summed over all steps. For
	 * done 37 and total 120 the ratio is 30.833..., which is passed to Dtils.roundToScale with
	 * scale 2 before "%" is added. A total of 0 or less returns null, which also avoids dividing
	 * by zero.
	 */
	private String completedPercent(DataloadRun t) {
		Integer done = doneCount(t);
		Integer total = totalCount(t);
		
		if (done == null || done < 0 || total == null || total <= 0) {
			return null;
		}
		return Dtils.roundToScale(((double) done / total * 100.0), 2) + "%";
	}
	
	/**
	 * A step with no stats gives an empty string, while stats with missing or invalid counts give
	 * null.
	 */
	private String stepCompletedPercent(DataloadStep t) {
		if (t.getStats() == null) {
			return "";
		}
		Integer done = t.getStats().getDone();
		Integer total = t.getStats().getTotal();
		
		if (done == null || done < 0 || total == null || total <= 0) {
			return null;
		}
		return Dtils.roundToScale(((double) done / total * 100.0), 2) + "%";
	}

	// Sums a non-negative statistic over all steps of the run's dataload
	private Integer sumStats(DataloadRun t, Function<ProcessingStats, Integer> mapping) {
		// Returns null only when there is no dataload or step list. An empty list, or steps that
		// all lack stats, yields 0. Null and negative values are left out: values 10, null and -1
		// sum to 10.
		if (t.getDataload() == null || t.getDataload().getSteps() == null) {
			return null;
		}
		int total = 0;
		for (DataloadStep s : t.getDataload().getSteps()) {
			if (s.getStats() != null) {
				Integer v = mapping.apply(s.getStats());
				if (s.getStats() != null && v != null && v >= 0) {
					total += v;
				}
			}
		}
		return total;
	}

	private String runStatusLabel(DataloadRun t) {
		return t.getStatus().getLabel();
	}

	/**
	 * A processing run is measured up to the current time, so its value grows on each refresh. Any
	 * other run needs a completion time, otherwise the cell is blank.
	 */
	private String runElapsedTime(DataloadRun t) {
		if (t.getStatus() == RunStatus.processing) {
			return Utils.formatDuration(Duration.between(t.getStarted_at(), ZonedDateTime.now()));
		} else {
			if (t.getCompleted_at() == null) {
				return null;
			} else {
				return Utils.formatDuration(Duration.between(t.getStarted_at(), t.getCompleted_at()));
			}
		}
	}

	/**
	 * Same rule as runElapsedTime, but it reads the step's own run status and timestamps.
	 */
	private String stepElapsedTime(DataloadStep t) {
		if (t.getRun_status() == RunStatus.processing) {
			return Utils.formatDuration(Duration.between(t.getStarted_at(), ZonedDateTime.now()));
		} else {
			if (t.getCompleted_at() == null) {
				return null;
			} else {
				return Utils.formatDuration(Duration.between(t.getStarted_at(), t.getCompleted_at()));
			}
		}
	}

	@Override
	protected void checkSubclass() {
	}

	@Override
	public boolean setFocus() {
		return true;
	}
	
	/**
	 * The current dataload is the table's first item and may be null when nothing is selected.
	 */
	public Dataload selectedDataload() {
		return dataloadsTable.getFirstItem();
	}
}
