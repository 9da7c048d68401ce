/*
 * An Enterprise-only view with a filterable jobs table and, beside and below it, tables of the
 * tasks and runs belonging to the selected jobs. A selection change stores the jobs table's
 * selection in selectedJobs. refreshTables then rebuilds both side tables from that list. Job add,
 * update and delete events reload the whole job list. Run events update the affected job row and
 * refresh the side tables, and each handler moves to the UI thread first. Toolbar and context-menu
 * actions delegate to the ScheduledJobService singleton, and this widget changes its tables only
 * through reloads and events.
 */
package com.raldefen.realfire.internal.scheduledjobs;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.widgets.MessagePanel;
import com.raldefen.realfire.internal.common.StatusMessage;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.common.widgets.ResizableSplitPane;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.event.EventType;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.actions.ActionsManager;
import com.raldefen.realfire.internal.ui.ImageProvider;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.scheduledjobs.model.ScheduleType;
import com.raldefen.realfire.internal.scheduledjobs.model.ScheduledJob;
import com.raldefen.realfire.internal.scheduledjobs.model.ScheduledRun;
import com.raldefen.realfire.internal.scheduledjobs.model.ScheduledTask;

import java.text.ParseException;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.quartz.impl.triggers.CronTriggerImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScheduledJobsWidget extends SubscribedComposite {

    private static final Logger LOG = LoggerFactory
            .getLogger("com.raldefen.realfire.internal.scheduling.ScheduledJobsWidget");

    /**
     * One service instance is used for every query and action in this widget.
     */
    private ScheduledJobService scheduler = ScheduledJobService.INSTANCE;

    private Toolbar toolBar;

    private DatatableViewer<ScheduledJob> jobsTable;
    private DatatableViewer<ScheduledTask> tasksTable;
    private DatatableViewer<ScheduledRun> runsTable;

    private Consumer<StatusMessage> messageHandler;

    // info of selected jobs
    private List<ScheduledJob> selectedJobs = new ArrayList<>();

    public ScheduledJobsWidget(Composite parent) {
        super(parent);

        // Without the Enterprise feature the constructor returns here, so no toolbar, tables or
        // subscriptions are created and those fields stay null.
        if (!LicenseFeatures.INSTANCE.isEnterprise()) {
            new MessagePanel(this, "Scheduled Jobs feature is available in Enterprise edition");
            return;
        }

        createToolBar(this);

        // The outer split is vertical: the top half holds jobs and tasks side by side, and the
        // bottom half holds runs.
        SashForm sf = new ResizableSplitPane(this, SWT.NONE);
        sf.setLayoutData(Utils.createFillData());

        sf.setOrientation(SWT.VERTICAL);

        SashForm sf1 = new ResizableSplitPane(sf, SWT.NONE);
        sf1.setOrientation(SWT.HORIZONTAL);
        sf1.setLayoutData(Utils.createFillData());

        createJobsTable(sf1);

        createTasksTable(sf1);

        createRunsTable(sf);
        // Weights are relative. 255 to 123 gives the top part about 67% of the height (255/378),
        // and 300 to 100 gives the jobs table 75% of the top width.
        sf.setWeights(new int[] { 255, 123 });
        sf1.setWeights(new int[] { 300, 100 });

        // subscribe to events
        subs.subscribe(Dtils.listOf(EventType.ScheduledJob_Added, EventType.ScheduledJob_Updated,
                EventType.ScheduledJob_Deleted), e -> reloadJobs());
        // The event payload is cast to ScheduledRun. The handlers hop to the UI thread through
        // runInUiThread before touching any table.
        subs.subscribe(EventType.ScheduledRun_Added, e -> onRunAdded((ScheduledRun) e.getData()));

        subs.subscribe(EventType.ScheduledRun_Updated, e -> onRunUpdated((ScheduledRun) e.getData()));

        // The payload is cast unchecked to a list of runs. The handler ignores the list and
        // rebuilds from the service.
        subs.subscribe(EventType.ScheduledRuns_Deleted, e -> onRunsDeleted((List<ScheduledRun>) e.getData()));

        // Errors go to the logged error status and anything else to the info status. This handler
        // is assigned after the tables exist, but only user actions and form errors use it.
        messageHandler = s -> {
            if (s.isError())
                Utils.logStatusError(s.getMessage());
            else
                Utils.showInfoStatus(s.getMessage());
        };

        // load schedules
        reloadJobs();
    }

    /**
     * Deleted runs are not removed one by one. Both side tables are rebuilt from the service for
     * the current selection.
     */
    private void onRunsDeleted(List<ScheduledRun> runs) {
        Utils.runInUiThread(() -> {
            refreshTables();
        });
    }

    private void onRunAdded(ScheduledRun run) {
        if (run != null) {
            // indexOf relies on ScheduledJob equality, so a new run refreshes the view only when
            // its job is currently selected. Runs of other jobs are ignored.
            if (!selectedJobs.isEmpty() && selectedJobs.indexOf(run.getJob()) >= 0)
                Utils.runInUiThread(() -> {
                    // update the job last run info
                    jobsTable.update(run.getJob());

                    // refresh runs and tasks table
                    refreshTables();
                });
        }
    }

    /**
     * Unlike an added run, an updated run always refreshes its job row and the side tables,
     * whether or not its job is selected.
     */
    private void onRunUpdated(ScheduledRun run) {
        if (run == null)
            return;

        Utils.runInUiThread(() -> {
            // update the job last run info
            jobsTable.update(run.getJob());

            // refresh runs and tasks table
            refreshTables();
        });
    }

    private void createRunsTable(SashForm sf1) {
        SubscribedPanel panel = new SubscribedPanel(sf1, SWT.NONE);
        new Label(panel, SWT.NONE).setText("Scheduled Job Runs");

        DataTableBuilder<ScheduledRun> b = new DataTableBuilder<>();
        b.setName(this.getClass().getCanonicalName() + ".runs");
        b.setEditable(false);

        // enter - open it
        b.setOpenHandler(items -> editJob());

        // right-click, send it a context menu
        b.setMenuContributor(this::populateRunMenu);

        b.addColumn("Job Name", ColumnType.text, 200, (x) -> x.getJob().getName());
        b.addColumn("Start Time", ColumnType.datetime, 200, ScheduledRun::getStartTime);
        b.addColumn("End Time", ColumnType.datetime, 200, ScheduledRun::getEndTime);
        b.addColumn("Status", ColumnType.text, 100, ScheduledRun::getStatus,
                (x) -> ImageProvider.getRunStatusImage(x.getStatus()));
        // This column combines the run's own details with its task details (see detailsOf).
        b.addColumn("Details", ColumnType.text, 500, this::detailsOf);

        runsTable = new DatatableViewer<>(panel, b);
    }

    private void populateJobMenu(MenuBuilder menu) {
        // these actions are available whether we have selection
        menu.addItem("New", this::newJob);

        // With nothing selected, the menu offers only "New".
        if (!jobsTable.hasSelection())
            return;

        List<ScheduledJob> selected = jobsTable.getSelectedItems();
        boolean selectedOne = selected.size() == 1;
        // selectedJob is used only inside the single-selection branches below.
        ScheduledJob selectedJob = jobsTable.getSelectedItem();

        // whether exactly one entry is selected
        if (selectedOne) {
            menu.addItem("Edit", this::editJob);
        }

        menu.addItem("Delete", () -> deleteSelectedJobs());

        menu.addSeparator();

        if (selectedOne) {
            MenuBuilder mb = menu.addMenu("Open");

            mb.addItem("Scheduled Job Config File",
                    () -> Utils.openLocalFile(scheduler.getConfigFile(selectedJob).getAbsolutePath()));

            menu.addSeparator();

            // For a single job only the opposite of its current state is offered. A
            // multi-selection offers both because the jobs' states may differ.
            if (selectedJob.isActive()) {
                menu.addItem("Inactivate", () -> scheduler.inactivate(selected));
            } else {
                menu.addItem("Activate", () -> scheduler.activate((selected)));
            }
        } else {
            menu.addItem("Inactivate", () -> scheduler.inactivate(selected));
            menu.addItem("Activate", () -> scheduler.activate((selected)));
        }
    }

    private void deleteSelectedJobs() {
        var selectedItems = jobsTable.getSelectedItems();
        // Deleting from the context menu asks for confirmation, while the toolbar's deleteJobs
        // deletes directly.
        if (!Utils.askQuestion("Delete Jobs?",
                "Are you sure you want to delete selected " + selectedItems.size() + " Jobs?"))
            return;

        scheduler.deleteJobs(selectedItems);
    }

    private void populateRunMenu(MenuBuilder menu) {
        // The selection is read before the hasSelection check. An empty list would simply be
        // unused because of the return.
        var selectedRuns = runsTable.getSelectedItems();

        if (!runsTable.hasSelection())
            return;

        // single selection
        if (selectedRuns.size() == 1) {
            ScheduledRun selectedRun = selectedRuns.get(0);

            var runDirectory = scheduler.getRunDirectory(selectedRun);

            var files = scheduler.getRunFiles(selectedRun);
            if (!files.isEmpty()) {
                // open files
                MenuBuilder openSub = menu.addMenu("Open");
                files.forEach(f -> {
                    // Each item is labelled with the file's path relative to the run directory and
                    // opens the absolute file.
                    openSub.addItem(Dtils.relativize(runDirectory, f),
                            () -> Utils.openLocalFile(f.getAbsolutePath()));
                });
            }
        }

        // "Delete" is offered for any non-empty run selection, single or multiple.
        menu.addItem("Delete", () -> deleteSelectedRuns());
    }

    private void deleteSelectedRuns() {
        if (!runsTable.hasSelection())
            return;

        var selectedItems = runsTable.getSelectedItems();
        if (!Utils.askQuestion("Delete Runs?",
                "Are you sure you want to delete selected [" + selectedItems.size() + "] Runs?"))
            return;

        scheduler.deleteRuns(selectedItems);
    }

    /**
     * Run details come first, followed by each non-blank task detail, with blank lines between
     * them. For example, run details "Failed" and task details "A", blank, "B" give
     * "Failed\n\nA\n\nB". A null run detail with no task details gives "\n\n", which trim reduces
     * to "".
     */
    private String detailsOf(ScheduledRun scheduledRun) {
        String taskDetails = scheduledRun.getTaskRuns().stream()
                .filter(tr -> Dtils.isNotBlank(tr.getDetails())).map(f -> f.getDetails())
                .collect(Collectors.joining("\n\n"));

        return (Dtils.emptyIfNull(scheduledRun.getDetails()) + "\n\n" + taskDetails).trim();
    }

    private void createTasksTable(SashForm sf1) {
        SubscribedPanel panel = new SubscribedPanel(sf1, SWT.NONE);
        new Label(panel, SWT.NONE).setText("Scheduled Job Tasks");

        DataTableBuilder<ScheduledTask> b = new DataTableBuilder<>();
        b.setName(this.getClass().getCanonicalName() + ".tasks");
        b.setEditable(false);

        // enter - open it
        b.setOpenHandler(items -> editJob());

        b.addColumn("Name", ColumnType.text, 200, ScheduledTask::getName);
        b.addColumn("Type", ColumnType.text, 100, ScheduledTask::getType);
        b.addColumn("Active", ColumnType.boolean_, 50, ScheduledTask::isActive);
        // jobNameOf returns null for a task without a job, leaving the cell empty.
        b.addColumn("Job Name", ColumnType.text, 200, this::jobNameOf);
        b.addColumn("Details", ColumnType.text, 500, ScheduledTask::getDetails);

        tasksTable = new DatatableViewer<>(panel, b);
    }

    private String jobNameOf(ScheduledTask task) {
        return task.getJob() == null ? null : task.getJob().getName();
    }

    private void createJobsTable(Composite parent) {
        DataTableBuilder<ScheduledJob> b = new DataTableBuilder<>();
        b.setName(this.getClass().getCanonicalName() + ".jobs");

        // text change - filter items
        b.setFilterListener(s -> toolBar.setFilterText(s));

        b.setEditable(false);

        // enter - open it
        b.setOpenHandler(items -> editJob());

        // selection update - show runs & tasks
        b.setSelectionHandler(items -> onJobSelectionChanged());

        // right-click, send it a context menu
        b.setMenuContributor(this::populateJobMenu);

        b.addColumn("Name", ColumnType.text, 200, ScheduledJob::getName);
        b.addColumn("Active", ColumnType.boolean_, 50, ScheduledJob::isActive);
        b.addColumn("Schedule Type", ColumnType.text, 100, ScheduledJob::getScheduleType);
        b.addColumn("Frequency", ColumnType.text, 200, this::frequencyText);
        b.addColumn("Last Run Status", ColumnType.text, 100, ScheduledJob::getLastRunStatus,
                (x) -> ImageProvider.getRunStatusImage(x.getLastRunStatus()));
        b.addColumn("Last Run Time", ColumnType.datetime, 150, ScheduledJob::getLastRunTime);
        // The next run time is computed on the spot from the cron expression and the current time,
        // not stored on the job.
        b.addColumn("Next Run Time", ColumnType.datetime, 150, this::nextRunTime);

        jobsTable = new DatatableViewer<>(parent, b);
    }

    private void onJobSelectionChanged() {
        // The reference is replaced rather than copied, so selectedJobs holds whatever list the
        // table returns.
        selectedJobs = jobsTable.getSelectedItems();

        refreshTables();
    }

    private void refreshTables() {
        List<ScheduledTask> tasks = new ArrayList<>();
        List<ScheduledRun> runs = new ArrayList<>();

        // For each selected job, runs are fetched from the service while tasks come straight from
        // the job. Selecting two jobs shows the runs and tasks of both together.
        selectedJobs.forEach(job -> {
            // runs of selected jobs
            scheduler.getRuns(job).forEach(run -> {
                runs.add(run);
            });

            // tasks of selected job
            job.getTasks().forEach(task -> {
                tasks.add(task);
            });
        });

        // Runs are ordered by getStartTime through TypeUtils.compareReverse. Tasks keep the order
        // of the selected jobs and of each job's task list.
        runsTable.setItems(runs.stream().sorted(TypeUtils.compareReverse(ScheduledRun::getStartTime))
                .collect(Collectors.toList()));
        tasksTable.setItems(tasks);
    }

    // describes how often the job runs
    private String frequencyText(ScheduledJob job) {
        // one time at datetime
        if (job.getScheduleType() == ScheduleType.one_time) {
            return "One time at " + Utils.formatDatetimePreference(job.getOneTimeAt());
        }

        String cronDescription = job.getCronDescription();

        if (Dtils.isBlank(cronDescription)) {
            // With a blank description only the raw expression is shown. With description "Daily"
            // and cron "0 0 9 * * ?", the result is "Daily (0 0 9 * * ?)".
            return job.getCron();
        }

        // has cron description
        return cronDescription + " (" + job.getCron() + ")";
    }

    private ZonedDateTime nextRunTime(ScheduledJob job) {
        // Non-cron or inactive jobs have no next run time, so the cell stays empty.
        if (job.getScheduleType() != ScheduleType.cron || !job.isActive())
            return null;

        try {
            // The Quartz trigger is used only to parse the expression and compute the first fire
            // time after now. setCronExpression throws ParseException for an invalid expression.
            CronTriggerImpl trigger = new CronTriggerImpl();
            trigger.setCronExpression(job.getCron());

            var nextFireTime = trigger
                    .getFireTimeAfter(TypeUtils.toUtilDate(ZonedDateTime.now()));
            return TypeUtils.toDateTime(nextFireTime);
        } catch (ParseException e) {
            // A parse failure is logged and the cell shows nothing, so one bad job does not break
            // the table.
            LOG.error("Cron parse error " + e.toString());
            return null;
        }
    }

    private void createToolBar(Composite parent) {

        toolBar = new Toolbar(parent);

        // Toolbar filter text is applied to the jobs table only, not to tasks or runs.
        toolBar.onFilter((s1) -> jobsTable.setPatternFilter(s1));

        toolBar.addSeparator();

        toolBar.addNewItem(this::newJob);

        toolBar.addEditItem(this::editJob);

        toolBar.addDuplicate(this::duplicateJobs);

        toolBar.addDeleteItem(this::deleteJobs);

        toolBar.addSeparator();

        // settings on toolbar
        toolBar.addMenuItem("Settings", "icons2/gearPlain.png", null, menu -> {
            // The label and icon are chosen from isRunning when this callback builds the menu, so
            // they reflect the scheduler state at that moment.
            menu.addAction(Utils.createImageAction(
                    scheduler.isRunning() ? "Pause Scheduler" : "Resume Scheduler",
                    scheduler.isRunning() ? "suspend_co.gif" : "start_task.gif", this::toggleScheduler));

            menu.addItem("Show Scheduler Info", this::showSchedulerInfo);

        });

        toolBar.addSeparator();

        // refresh toolbar
        toolBar.refresh();
    }

    private void toggleScheduler() {
        // Pausing needs confirmation because it stops every scheduled job. Resuming happens
        // immediately.
        if (scheduler.isRunning()) {
            if (!Utils.askQuestion("Pause Scheduler?",
                    "No Scheduled Jobs will be executed. Are you sure you want to pause Scheduler? "))
                return;

            scheduler.pause();
        } else {
            scheduler.resume();
        }
    }

    private void showSchedulerInfo() {
        Utils.showInfoWithValue("Scheduler Info", scheduler.getSchedulerInfo());
    }

    private void deleteJobs() {
        // Unlike the context-menu delete, no confirmation is asked here.
        if (jobsTable.getSelectedItems().isEmpty()) {
            messageHandler.accept(StatusMessage.error("Please select one or more jobs to delete it"));
            return;
        }

        scheduler.deleteJobs(jobsTable.getSelectedItems());
    }

    private void duplicateJobs() {
        if (jobsTable.getSelectedItems().isEmpty()) {
            messageHandler.accept(
                    StatusMessage.error("Please add or select at least one job before duplicating it"));
            return;
        }

        scheduler.duplicateJobs(jobsTable.getSelectedItems());
    }

    private void editJob() {
        if (jobsTable.getSelectedItems().isEmpty()) {
            messageHandler.accept(StatusMessage.error("Please select a Job to edit it"));
            return;
        }

        final ScheduledJob job = jobsTable.getSelectedItem();

        // show dialog to edit the job
        ScheduledJobDialog dialog = new ScheduledJobDialog(Utils.getModalShell(), job);
        // Only a zero result from open() leads to saving. Any other result discards the dialog's
        // edits.
        if (!Utils.isZero(dialog.open()))
            return;

        // update it
        scheduler.updateJob(dialog.getJob());
    }

    private void reloadJobs() {
        // Events may arrive off the UI thread, so the reload runs through runInUiThread.
        // selectedJobs is left unchanged here and is refreshed only by the next selection change.
        Utils.runInUiThread(() -> {
            jobsTable.setItems(this.scheduler.getJobs());
        });
    }

    private void newJob() {
        // Both the toolbar "New" and the menu "New" delegate to ActionsManager rather than opening
        // ScheduledJobDialog directly.
        ActionsManager.INSTANCE.openScheduledJobs();
    }
}
