/*
 * Manages field data analysis jobs and their runs in one panel, or shows only a message when the
 * license is not enterprise. With the license, a toolbar sits above a vertical split with a jobs
 * table over a runs table. Toolbar buttons, the context menus and double-clicks all call the same
 * new, edit, copy, delete and analyze methods, which read and change the shared FdaJobStore.
 * Selecting a job loads its runs from the store into the lower table. Run update events are passed
 * to the UI thread to refresh the changed row. The toolbar is built before the tables because the
 * jobs table's filter listener writes into it.
 */
package com.raldefen.realfire.internal.fielddataanalysis;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.widgets.MessagePanel;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.table.DataTableWidget;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.common.widgets.ResizableSplitPane;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.event.Event2;
import com.raldefen.realfire.internal.event.EventType;
import com.raldefen.realfire.internal.fielddataanalysis.model.FdaJob;
import com.raldefen.realfire.internal.fielddataanalysis.model.FdaRun;
import com.raldefen.realfire.internal.fielddataanalysis.model.FdaStatus;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.actions.ActionsManager;
import com.raldefen.realfire.internal.ui.ImageProvider;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.UIResources;

import java.util.List;

import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class FdaPanel extends SubscribedComposite {
	private FdaJobStore service = FdaJobStore.INSTANCE;
	private DataTableWidget<FdaJob> jobsTable;
	private DatatableViewer<FdaRun> runsTable;
	private Toolbar toolBar;
	/**
	 * Last job list fetched from the store by refreshJobs.
	 */
	private List<FdaJob> jobs;
	/**
	 * Set by showJobRuns to the first selected job, and reset to null when the selection is empty.
	 */
	private FdaJob selectedJob;

	public FdaPanel(Composite parent) {
		super(parent, SWT.NONE);
		// Without enterprise no tables, toolbar or subscriptions are created, so jobsTable,
		// runsTable and toolBar stay null.
		if (LicenseFeatures.INSTANCE.isEnterprise()) {
			createToolBar(this);
			buildLayout();
			subs.subscribe(EventType.FieldAnalysisRun_Updated, this::onRunUpdated);
			subs.subscribe(EventType.FieldAnalysisRun_UpdatedFinal, this::onRunUpdatedFinal);
		} else {
			new MessagePanel(this, "Field Data Analysis feature is available in Enterprise edition");
		}
	}

	private void createToolBar(Composite parent) {
		toolBar = new Toolbar(parent);
		// The lambda reads jobsTable only when a search runs, so it works even though the table is
		// created later in buildLayout.
		toolBar.addSearch(text -> jobsTable.applyFilter(text));
		toolBar.addSeparator();
		toolBar.addNewItem(() -> newJob());
		toolBar.addEditItem(() -> editJob());
		toolBar.addCopyButton(() -> copyJob());
		toolBar.addDeleteItem(() -> deleteJobs());

		toolBar.addSeparator();
		toolBar.addActionButton("Analyze", "Run analysis of selected Job", () -> analyzeSelectedJob());
		toolBar.addSeparator();
		toolBar.build();
	}

	/**
	 * Copies the single selected job and refreshes the list; jobsTable.getItems() is treated
	 * throughout as the current selection, as the delete prompt's count shows.
	 */
	private void copyJob() {
		if (!jobsTable.hasSelection()) {
			toolBar.showMessage("Please select a Job and try again.");
			return;
		} else if (jobsTable.getItems().size() > 1) {
			toolBar.showMessage("Please select one Job and try again.");
			return;
		} else {
			// deepClone gives the copy a new id and a " Copy" name suffix, so the store holds it
			// as a separate job.
			FdaJob job = jobsTable.getFirstItem().deepClone();
			service.addJob(job);
			refreshJobs();
		}
	}

	private void deleteJobs() {
		if (!jobsTable.hasSelection()) {
			toolBar.showMessage("Please select one or more Jobs and try again.");
			return;
		} else if (!Utils.askQuestion("Delete Jobs?", "Are you sure you want to delete selected "
				+ jobsTable.getItems().size() + " Field Data Analysis Jobs?")) {
			return;
		}
		service.deleteJobs(jobsTable.getItems());
		refreshJobs();
	}

	/**
	 * Opens the dialog on the one selected job and saves the result only when open() returns zero;
	 * the job list is not reloaded afterwards.
	 */
	private void editJob() {
		if (!jobsTable.hasSelection()) {
			toolBar.showMessage("Please select a Job and try again.");
			return;
		} else if (jobsTable.getItems().size() > 1) {
			toolBar.showMessage("Please select one Job and try again.");
			return;
		}

		FieldDataAnalysisDialog dialog = new FieldDataAnalysisDialog(Utils.getModalShell(), jobsTable.getFirstItem());
		if (!Utils.isZero(dialog.open())) {
			return;
		}
		FdaJob job = dialog.getJob();
		jobsTable.onItemDeselected(job);
		service.saveJob(job);
	}

	private void newJob() {
		// A null job makes the dialog start from a new job, which is added and the list reloaded
		// only when open() returns zero.
		FieldDataAnalysisDialog dialog = new FieldDataAnalysisDialog(Utils.getModalShell(), null);
		if (!Utils.isZero(dialog.open())) {
			return;
		}

		FdaJob job = dialog.getJob();
		service.addJob(job);
		refreshJobs();
	}

	/**
	 * The tables must exist before refreshJobs fills them; weights 60 and 40 give the jobs table
	 * 60% of the split's height.
	 */
	public void buildLayout() {
		SashForm sl = new ResizableSplitPane(this, SWT.VERTICAL);
		sl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		createJobsTable(sl);
		createRunsTable(sl);
		sl.setWeights(new int[] { 60, 40 });
		refreshJobs();
	}

	/**
	 * Null event data is dropped before switching to the UI thread, because the table update must
	 * run there.
	 */
	private void onRunUpdated(Event2 event) {
		FdaRun run = (FdaRun) event.getData();
		if (run == null) {
			return;
		}

		Utils.runInUiThread(() -> {
			runsTable.refresh(run);
			jobsTable.onItemDeselected(jobsTable.getFirstItem());
		});
	}

	/**
	 * Same as onRunUpdated, but also re-selects the run when it is the one currently selected in
	 * the runs table.
	 */
	private void onRunUpdatedFinal(Event2 event) {
		FdaRun run = (FdaRun) event.getData();
		if (run == null) {
			return;
		}

		Utils.runInUiThread(() -> {
			runsTable.refresh(run);
			jobsTable.onItemDeselected(jobsTable.getFirstItem());
			if (run.equals(runsTable.getSelectedItem())) {
				runsTable.select(run);
			}
		});
	}

	/**
	 * Selection handler for the jobs table; only the first job counts since multi-select is off.
	 * Empty or null input clears the runs table and selectedJob. Otherwise the job's runs are
	 * loaded by id and the first run is selected, or null when the job has none.
	 */
	private void showJobRuns(List<FdaJob> selectedItems) {
		if (selectedItems == null || selectedItems.isEmpty()) {
			runsTable.setItems((List<FdaRun>) null);
			runsTable.clearSelection();
			selectedJob = null;
			return;
		}
		selectedJob = selectedItems.get(0);
		List<FdaRun> runs = service.listRuns(selectedJob.getId());
		runsTable.setItems(runs);
		runsTable.select(Dtils.firstOrNull(runs));
	}

	/**
	 * When nothing is selected after reloading, the first job is selected so the runs table is
	 * filled; with an empty store null is passed.
	 */
	private void refreshJobs() {
		jobs = service.getJobs();
		jobsTable.setItems(jobs);
		if (jobsTable.getFirstItem() == null) {
			jobsTable.onItemSelected(Dtils.firstOrNull(jobs));
		}
	}

	private void createJobsTable(SashForm sl) {
		SubscribedComposite cmp = new SubscribedComposite(sl, SWT.NONE);
		Label label = new Label(cmp, SWT.NONE);
		label.setText("Jobs");
		label.setBackground(UIResources.getColorWidgetBg());

		DataTableBuilder<FdaJob> tb = new DataTableBuilder<>();
		tb.setMultiSelect(false);
		// The ".jobs" and ".runs" suffixes keep the two tables' names distinct.
		tb.setName(this.getClass().getCanonicalName() + ".jobs");
		tb.setMenuContributor(this::fillJobMenu);
		tb.setSelectionHandler(this::showJobRuns);
		tb.setOpenHandler(x -> {
			editJob();
		});
		// Keeps the toolbar's search text in step with a filter applied from the table itself.
		tb.setFilterListener(text -> {
			toolBar.setSearchText(text);
		});
		tb.setTitle("Jobs");
		tb.addColumn("Connection", ColumnType.text, 150,
				job -> ConnectionService.INSTANCE.getNameById(job.getConnId()));
		tb.addColumn("Name", ColumnType.text, 150, job -> job.getName());
		tb.addColumn("Sobjects", ColumnType.text, 200, job -> {
			// An empty list shows nothing; two entries show e.g. "2 Objects [Account, Contact]"
			// through the list's toString.
			return job.getSobjects().size() <= 0 ? null : job.getSobjects().size() + " Objects " + job.getSobjects();
		});
		tb.addColumn("Fields", ColumnType.text, 200, job -> {
			// A blank fields value means every field, shown as "All".
			return Dtils.isBlank(job.getFields()) ? "All" : job.getFields();
		});
		tb.addColumn("Deep Analyze (Picklists)", ColumnType.boolean_, 200, job -> {
			return job.isDeepAnalyzePicklists();
		});
		tb.addColumn("Deep Analyze (Fields)", ColumnType.text, 200,
				job -> job.getDeepAnalyzeFields());
		tb.addColumn("Soql Suffix", ColumnType.text, 500, job -> job.getSoqlSuffix());
		this.jobsTable = new DataTableWidget<>(cmp, tb);
		this.jobsTable.setLayoutData(Utils.fillGridData());
	}

	private void createRunsTable(SashForm sl) {
		SubscribedComposite cmp = new SubscribedComposite(sl, SWT.NONE);
		Label label = new Label(cmp, SWT.NONE);
		label.setText("Runs");
		label.setBackground(UIResources.getColorWidgetBg());

		DataTableBuilder<FdaRun> tb = new DataTableBuilder<>();
		tb.setMultiSelect(false);
		tb.setName(this.getClass().getCanonicalName() + ".runs");
		tb.setMenuContributor(this::fillRunMenu);
		tb.setOpenHandler(x -> viewSelectedRun());
		tb.addColumn("Start At", ColumnType.datetime, 200, row -> row.getStartedAt());
		tb.addColumn("Status", ColumnType.text, 100, row -> row.getStatus().getUILabel())
				.setImageProvider(row -> ImageProvider.getFdaStatusImage(row.getStatus()));
		// Progress is Utils.percentChange of analyzed records against the run's total size.
		tb.addColumn("Progress", ColumnType.percent, 150,
				row -> Utils.percentChange(row.getRecordsAnalyzed(), row.getTotalSize()));
		tb.addColumn("Total", ColumnType.number, 150, row -> row.getTotalSize());
		tb.addColumn("Analyzed", ColumnType.number, 150, row -> row.getRecordsAnalyzed());
		tb.addColumn("End At", ColumnType.datetime, 200, row -> row.getCompletedAt());
		tb.addColumn("Messages", ColumnType.text, 500, row -> row.getMessages());
		this.runsTable = new DatatableViewer<>(cmp, tb);
		this.runsTable.setLayoutData(Utils.fillGridData());
	}

	/**
	 * Double-click handler; results open only for exactly one selected run.
	 */
	private void viewSelectedRun() {
		if (!runsTable.isSingleItem()) {
			toolBar.showMessage("Please select single Run and try again");
			return;
		}
		showResults(runsTable.getSelectedItem());
	}

	private void fillJobMenu(MenuBuilder mb) {
		mb.addAction(Utils.createAction("New", () -> newJob()));
		mb.addAction(Utils.createAction("Edit", () -> editJob()));
		mb.addAction(Utils.createAction("Delete", () -> deleteJobs()));
		mb.addContribution(new Separator());
		mb.addAction(Utils.createAction("Analyze", () -> analyzeSelectedJob()));
	}

	/**
	 * Needs exactly one selected job. The store starts the run. Then onItemSelected is called on
	 * the same job before the new run is selected in the runs table.
	 */
	private void analyzeSelectedJob() {
		if (jobsTable.getItems().size() != 1) {
			toolBar.showMessage("Please select single Job and try again");
			return;
		}
		FdaRun run = service.startRun(jobsTable.getFirstItem());
		jobsTable.onItemSelected(jobsTable.getFirstItem());
		runsTable.select(run);
	}

	private void fillRunMenu(MenuBuilder mb) {
		// View Results is offered only for a single selection, and Cancel only when that single
		// run is still analyzing.
		if (runsTable.isSingleItem()) {
			mb.addItem("View Results", () -> showResults(runsTable.getSelectedItem()));
		}
		mb.addAction(Utils.createAction("Delete", () -> deleteRuns()));
		mb.addSeparator();
		if (runsTable.isSingleItem()) {
			// The run is captured when the menu is built, so Cancel acts on that run even if the
			// selection changes later.
			FdaRun r = runsTable.getSelectedItems().get(0);
			if (r.getStatus() == FdaStatus.analyzing) {
				mb.addItem("Cancel", () -> cancelRun(r));
			}
		}
	}

	/**
	 * Runs that analyzed 0 records have no results to open.
	 */
	private void showResults(FdaRun run) {
		if (run.getRecordsAnalyzed() == 0) {
			toolBar.showMessage("Selected Run analyzed 0 Records hence results are not available");
			return;
		}
		ActionsManager.INSTANCE.openWidgetedInput(new FieldDataAnalysisEditorInput(run));
	}

	/**
	 * Cancels through the run object itself, and only after the user confirms.
	 */
	private void cancelRun(FdaRun run) {
		if (Utils.askQuestion("Cancel Run?", "Are you sure you want to cancel the selected Run?")) {
			run.cancelRun();
		}
	}

	/**
	 * Returns without a message when nothing is selected, unlike the job actions. After deleting,
	 * showJobRuns reloads the runs of the selected job and selects the first remaining run.
	 */
	private void deleteRuns() {
		if (!runsTable.hasSelection()) {
			return;
		} else if (!Utils.askQuestion("Delete Analysis Results", "Are you sure you want to delete selected "
				+ runsTable.getSelectedItems().size() + " Field Data Analysis Results?")) {
			return;
		}
		service.deleteRuns(runsTable.getSelectedItems());
		showJobRuns(jobsTable.getItems());
	}

}
