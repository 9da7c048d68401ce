/*
 * Manages saved dataloads and their runs, which are kept as JSON files in the workspace. It
 * creates, lists, duplicates, updates and deletes them, and resolves the files, URLs and folders
 * named by each run's steps. The path helpers lay files out as
 * <dir>/dataload-<id>/raldefen-dataload.json, with each run under
 * run-<runId>/raldefen-dataload-run.json. Runs start through DataloadRunner and share one
 * DataloadStatusMonitor, and the singleton registers unfinished runs with it when it is built. Run
 * status read from disk passes through refreshRunStatus, where a .cancel marker written by
 * cancelRun wins. Changes are announced as EventService events.
 */
package com.raldefen.realfire.internal.dataload;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.Dataload;
import com.raldefen.dataloader.common.model.DataloadRun;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.common.model.DataloadType;
import com.raldefen.dataloader.common.model.RunStatus;
import com.raldefen.dataloader.common.model.StepSource;
import com.raldefen.realfire.internal.common.ConfirmDeleteDialog;
import com.raldefen.realfire.internal.connection.DataloadNotFoundException;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.counter.store.ExecutionCounters;
import com.raldefen.realfire.internal.dataload.ui.DataloadEditorDialog;
import com.raldefen.realfire.internal.dataload.ui.mapping.datacopy.DataCopyMapping;
import com.raldefen.realfire.internal.dmljobs.model.DmlJob;
import com.raldefen.realfire.internal.editor.queryeditor.ScriptExecutor;
import com.raldefen.realfire.internal.event.EventService;
import com.raldefen.realfire.internal.event.EventType;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.savedscripts.model.ScriptType;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.update.DataloaderUpdater;
import com.raldefen.realfire.internal.update.DataloaderUtils;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;
import com.raldefen.realfire.ui.preferences.Preferences;

import java.io.File;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataloadService {

	private static final Logger logger = LoggerFactory.getLogger(DataloadService.class);

	/**
	 * Built eagerly when the class is first used, so the constructor's side effects (scheduling
	 * the monitor, reading the workspace) happen then.
	 */
	public static final DataloadService instance = new DataloadService();

	/**
	 * Not final because restartRunMonitorIfStopped swaps in a new monitor. startRun,
	 * createDmlDataload and queryViaBulkApi hand whichever instance is current to the runner.
	 */
	private DataloadStatusMonitor runMonitor = new DataloadStatusMonitor();
	private EventService eventNotifier = EventService.INSTANCE;
	private WorkspaceManager workspace = WorkspaceManager.instance;
	private DataloadRunner runLauncher = new DataloadRunner();

	private DataloadService() {
		// The monitor is scheduled before any runs are added to it. If reading the runs fails, the
		// monitor is still running.
		Utils.scheduleJob(runMonitor);
		try {
			// listInProgressRuns goes through listDataloads, so nothing is re-registered when
			// unlicensed. Runs already marked error by refreshRunStatus are filtered out and are
			// not re-registered either.
			listInProgressRuns().forEach(r -> {
				String runFile = r.getDataload_run_file();
				// Runs with a blank run-file path are skipped because the monitor needs the file
				// to follow the run.
				if (Dtils.isNotBlank(runFile)) {
					runMonitor.addRun(r.getDataload(), r, runFile);
				}
			});
		} catch (Exception e) {
			Utils.logError(e);
		}
	}

	public void restartRunMonitorIfStopped() {
		if (!runMonitor.isMonitoring()) {
			logger.info("Dataload Run Monitor is not running so starting it...");
			// A new monitor is built because the stopped one is not rescheduled. It takes over the
			// current items so runs already being watched are not lost.
			DataloadStatusMonitor runMonitor = new DataloadStatusMonitor();
			runMonitor.setItems(this.runMonitor.getItems());
			this.runMonitor = runMonitor;
			Utils.scheduleJob(runMonitor);
		}
	}

	/**
	 * Collects runs in created or processing state across all dataloads, with each dataload's runs
	 * newest first. Statuses are refreshed from disk first, so cancelled or stale runs are
	 * excluded.
	 */
	public List<DataloadRun> listInProgressRuns() {
		ArrayList<DataloadRun> inProgressRuns = new ArrayList<>();
		listDataloads().forEach(d -> {
			List<DataloadRun> inProgress = listRuns(d)
					.stream()
					.filter(r -> r.getStatus() == RunStatus.created || r.getStatus() == RunStatus.processing)
					.collect(Collectors.toList());
			inProgress.forEach(r -> inProgressRuns.add(r));
		});

		logger.info("In progress dataload runs are " + inProgressRuns);
		return inProgressRuns;
	}

	/**
	 * Any id already on the dataload is overwritten with a fresh unique timestamp, so saving never
	 * replaces an existing dataload. Returns the path of the written info file.
	 */
	public String addDataload(Dataload dataload) {
		dataload.setId(Utils.uniqueTimestamp());
		dataload.setCreated_at(ZonedDateTime.now());
		String infoFile = saveDataloadInfo(dataload);
		eventNotifier.publish(EventType.Dataload_Added, dataload);
		return infoFile;
	}

	public List<Dataload> listDataloads() {
		// When unlicensed this returns an empty list, and so do every caller built on it
		// (listInProgressRuns, findDataloadById).
		if (!LicenseFeatures.INSTANCE.isLicensed()) {
			return new ArrayList<Dataload>();
		}

		// Load all dataloads and return
		List<Dataload> dataloads = loadDataloads();
		// Sorts by created_at reversed, so the newest dataload comes first.
		dataloads.sort(((Comparator<Dataload>) (d1, d2) -> TypeUtils.compare(d1.getCreated_at(), d2.getCreated_at()))
				.reversed());
		return dataloads;
	}

	/**
	 * Reads every raldefen-dataload.json under the dataloads directory without a license check or
	 * sorting. Files that readJsonOrNew returns as null are dropped.
	 */
	public List<Dataload> loadDataloads() {
		// Load all dataloads and return

		return workspace
				.listFilesMatching(workspace.getDataloadsDir(), "raldefen-dataload.json")
				.stream()
				.map(p -> workspace.readJsonOrNew(p, Dataload.class))
				.filter(d -> Objects.nonNull(d))
				.collect(Collectors.toList());
	}

	public List<DataloadRun> listRuns(Dataload dataload) {
		if (dataload == null) {
			return new ArrayList<>();
		}
		List<DataloadRun> runs = loadRuns(dataload);
		// Reversed comparison puts the most recently started run first.
		runs.sort(((Comparator<DataloadRun>) (r1, r2) -> {
			return TypeUtils.compare(r1.getStarted_at(), r2.getStarted_at());
		}).reversed());

		return runs;
	}

	/**
	 * Starts in the foreground with no confirmation, no run dialog at the end and no finish
	 * callback.
	 */
	public DataloadRun runDataload(Dataload d) {
		return startRun(d, false, false, false, null);
	}

	/**
	 * Packs the flags into RunOptions: isConfirm maps to confirmChanges, isOpenRunDialog to
	 * openOnFinish, and isBackgroundRun to runInBackground.
	 */
	public DataloadRun startRun(Dataload d, boolean isConfirm, boolean isOpenRunDialog, boolean isBackgroundRun,
			Consumer<DataloadRun> onFinish) {
		RunOptions ro = new RunOptions();
		ro.setConfirmChanges(isConfirm);
		ro.setOpenOnFinish(isOpenRunDialog);
		ro.setRunInBackground(isBackgroundRun);
		ro.setOnFinish(onFinish);

		return startRun(d, ro);
	}

	/**
	 * Fails on ensureEnabled before a run is started.
	 */
	public DataloadRun startRun(Dataload d, RunOptions ro) {
		LicenseFeatures.INSTANCE.requireEnterprise("Dataloads");
		// No DmlJob is passed; only createDmlDataload supplies one.
		return runLauncher.startNewRun(runMonitor, null, d, ro);
	}

	public void fireDataloadsUpdated() {
		eventNotifier.publish(EventType.Dataloads_Updated);
	}

	public void stopRunMonitor() {
		// The job is cancelled first and then told to stop monitoring. After that, isMonitoring is
		// what lets restartRunMonitorIfStopped bring it back.
		runMonitor.cancel();
		runMonitor.stopMonitor();
	}

	public void deleteRuns(List<DataloadRun> selectedRuns) {

		if (selectedRuns.isEmpty()) {
			return;
		}

		// Each run is re-read from its run file so the directory shown in the dialog comes from
		// the run as stored on disk.
		List<String> dirs = selectedRuns.stream().map(r -> {
			DataloadRun run = loadRun(r.getDataload_run_file());
			return runDirectory(run);
		}).collect(Collectors.toList());

		// The dialog text names the dataload of the first selected run. readDataload throws
		// DataloadNotFoundException if that dataload's info file cannot be read.
		Dataload dataload = readDataload(workspace.getDataloadsDir(), selectedRuns.get(0).getDataload_id());
		ConfirmDeleteDialog cd = new ConfirmDeleteDialog(Utils.getModalShell(),
				"Delete selected " + dirs.size() + " Dataload Runs and its files?",
				"Are you sure you want to delete selected " + dirs.size()
						+ " Dataload Runs belonging to [" + dataload.getName() + "] and its associated files?",
				dirs);

		// Nothing is deleted unless Utils.isZero accepts the dialog's return code.
		boolean isConfirmed = Utils.isZero(cd.open());
		if (!isConfirmed) {
			return;
		}

		Utils.runWithProgress("Deleting Dataload Runs...", IProgressMonitor.UNKNOWN, monitor -> {

			boolean isDeleteFiles = cd.isDeleteFiles();

			for (DataloadRun run : selectedRuns) {
				// Loaded before its run file is deleted because loadRun reads that file.
				// runDirectory then works from the loaded copy.
				DataloadRun runLoaded = loadRun(run.getDataload_run_file());
				// The run JSON is always removed. The run directory is removed only when the
				// dialog's delete-files option is set.
				Dtils.deleteFileQuietly(run.getDataload_run_file());

				if (isDeleteFiles) {
					String runDir = runDirectory(runLoaded);
					Dtils.deleteDirQuietly(runDir);
				}
				// The deletion runs inside the progress runner, so the event is posted with
				// runInUiThread to reach listeners on the UI thread.
				Utils.runInUiThread(() -> {
					eventNotifier.publish(EventType.DataloadRun_Deleted, run);
				});
			}
		});
	}

	public void openRunDir(DataloadRun run) {
		// Built from the workspace dataloads directory and ids, not from the run file's location.
		String runDir = runDir(workspace.getDataloadsDir(), run.getDataload_id(), run.getId());
		Utils.openPath(runDir);
	}

	public void deleteDataloads(List<Dataload> dataloads) {

		if (dataloads.isEmpty()) {
			return;
		}

		// All dataloads are checked before anything is deleted. One processing run blocks the
		// whole batch; runs in created state do not block.
		for (Dataload d : dataloads) {
			List<DataloadRun> runs = listRuns(d);

			Optional<DataloadRun> runsInProgress = runs
					.stream()
					.filter(r -> r.getStatus() == RunStatus.processing)
					.findAny();

			if (runsInProgress.isPresent()) {
				Utils.showWarningDialog("Run(s) in Progress",
						"This Dataload [" + d.getName()
								+ "] has one or more runs in progress. Please cancel or delete the In Proggress runs and then try to delete the Dataload.");
				return;
			}
		}

		List<String> dirs = dataloads.stream()
				.map(d -> dataloadDir(workspace.getDataloadsDir(), d.getId()))
				.collect(Collectors.toList());
		ConfirmDeleteDialog cd = new ConfirmDeleteDialog(Utils.getModalShell(),
				"Delete selected " + dataloads.size() + " Dataloads?",
				"Are you sure you want to delete selected " + dataloads.size() + " Dataloads "
						+ Dtils.mapValues(dataloads, d -> d.getName()) + "?",
				dirs);

		boolean isConfirmed = Utils.isZero(cd.open());
		if (!isConfirmed) {
			return;
		}

		// Read before the progress task starts, while the dialog's result is still at hand.
		boolean isDeleteFiles = cd.isDeleteFiles();

		Utils.runWithProgress("Deleting Dataloads", IProgressMonitor.UNKNOWN, monitor -> {
			for (Dataload d : dataloads) {
				// The info file is removed on its own; the whole dataload-<id> directory,
				// including run folders, is removed only when delete-files is chosen.
				Dtils.deleteFileQuietly(new File(dataloadInfoFile(workspace.getDataloadsDir(), d.getId())));
				if (isDeleteFiles) {
					Dtils.deleteDirQuietly(new File(dataloadDir(workspace.getDataloadsDir(), d.getId())));
				}
				Utils.runInUiThread(() -> {
					eventNotifier.publish(EventType.Dataload_Deleted, d);
				});
			}
		});

	}

	public void copyDataloadPath(Dataload dataload) {
		String dirPath = Dtils.normalizeFilePath(dataloadDir(workspace.getDataloadsDir(), dataload.getId()));
		Utils.copyToClipboard(dirPath);
	}

	public void openDataloadDir(Dataload dataload) {
		String dir = dataloadDir(workspace.getDataloadsDir(), dataload.getId());
		Utils.openPath(dir);
	}

	/**
	 * Changes only the in-memory run; nothing is written back here. A "<runfile>.cancel" marker
	 * always gives cancelled. Otherwise an unfinished run whose updated_at is over one day old
	 * becomes error: updated 30 hours ago is marked, 20 hours ago is left alone, and a null
	 * updated_at is never marked.
	 */
	private DataloadRun refreshRunStatus(DataloadRun run) {
		if (new File(run.getDataload_run_file() + ".cancel").exists()) {
			run.setStatus(RunStatus.cancelled);
		} else {
			if (!run.getStatus().isFinished() && run.getUpdated_at() != null
					&& run.getUpdated_at().isBefore(ZonedDateTime.now().minusDays(1))) {
				logger.warn("Dataload Run " + run
						+ " has not been updated since a day so we are marking that as errored.");
				run.setStatus(RunStatus.error);
				run.setMessage("Dataload Run status has not been updated in a day so marking the run as errored out.");
			}
		}

		return run;
	}

	public void duplicateDataload(Dataload dataload) {
		// Deep clone so steps edited on the copy do not alter the original. addDataload then gives
		// the copy a new id and created_at.
		Dataload copy = (Dataload) JsonMapper.INSTANCE.deepClone(dataload);
		copy.setName(dataload.getName() + " Copy");
		addDataload(copy);
	}

	public void openDataloadEditor(Dataload dataload) {
		LicenseFeatures.INSTANCE.requireEnterprise("Dataloads");
		// Re-reads by id so the editor opens the stored version. The result is null if the id is
		// not among the listed dataloads.
		dataload = findDataloadById(dataload.getId());
		new DataloadEditorDialog(Utils.getModalShell(), dataload).open();
	}

	public void updateDataload(Dataload newDataload) {
		// Writes to the info file of the dataload's existing id, overwriting the previous
		// definition.
		saveDataloadInfo(newDataload);
		eventNotifier.publish(EventType.Dataload_Updated, newDataload);
	}

	public void openRunLog(DataloadRun run) {
		File log = runLogFile(run);
		if (!log.exists()) {
			Utils.logStatusError("Log file " + log + " doesn't exist!");
		} else {
			Utils.openLocalFile(log.toString());
		}
	}

	/**
	 * Always points into the workspace dataloads directory, e.g.
	 * <dataloads>/dataload-42/run-7/raldefen-dataload-run.log.
	 */
	private File runLogFile(DataloadRun run) {
		return new File(
				runDir(workspace.getDataloadsDir(), run.getDataload_id(), run.getId())
						+ "/" + "raldefen-dataload-run.log");
	}

	public void cancelRun(DataloadRun run, boolean isConfirm) {
		if (isConfirm) {
			boolean isOk = Utils.askQuestion("Cancel the run?",
					"Are you sure you want to cancel the run started at ["
							+ Utils.formatDatetimePreference(run.getStarted_at()) + "]?");
			if (!isOk) {
				return;
			}
		}

		// Cancellation is signalled by a marker file next to the run JSON, "<runfile>.cancel",
		// holding a cancelled_at timestamp. Any later loadRun or loadRuns reports the run as
		// cancelled while the marker exists.
		File runFile = new File(run.getDataload_run_file());
		Dtils.writeFile(new File(runFile.getAbsolutePath() + ".cancel"),
				JsonMapper.INSTANCE.toJsonUnchecked(Dtils.mapOf("cancelled_at", ZonedDateTime.now())));
		// Set on the passed object as well so listeners of DataloadRun_Updated see the new status
		// without reloading.
		run.setStatus(RunStatus.cancelled);

		eventNotifier.publish(EventType.DataloadRun_Updated, run);
	}

	private String saveDataloadInfo(Dataload dataload) {
		String path = dataloadInfoFile(workspace.getDataloadsDir(), dataload.getId());
		return writeDataloadFile(path, dataload);
	}

	/**
	 * Same layout as saveDataloadInfo but rooted at the DML dataloads directory, so these
	 * dataloads stay out of listDataloads.
	 */
	private String saveDmlDataloadInfo(Dataload dataload) {
		String path = dataloadInfoFile(workspace.getDmlDataloadsDir(), dataload.getId());
		return writeDataloadFile(path, dataload);
	}

	private String writeDataloadFile(String path, Dataload dataload) {
		workspace.writeJson(path, dataload);
		return path;
	}

	/**
	 * Counts one more run of the dataload and returns its number. Counters are keyed by
	 * "dmlcounter" for DML runs and by the dataload id otherwise. The file sits in the dataload
	 * folder under the run directory.
	 */
	public int nextRunNumber(Dataload dataload, RunOptions runOptions) {
		// The counters file is placed under the run directory from the options, not always the
		// dataloads directory. A DML run and a normal run with the same id therefore count in
		// separate files with separate keys.
		String countersFileName = dataloadCountersFile(runOptions.getRunDirectory(), dataload.getId());
		return ExecutionCounters.nextNumber(countersFileName, runOptions.isDml() ? "dmlcounter" : dataload.getId());
	}

	/**
	 * Scans only the dataload's folder in the workspace dataloads directory. Runs saved under
	 * another run directory (DML or bulk query) are not found here.
	 */
	public List<DataloadRun> loadRuns(Dataload dataload) {
		return workspace.listFilesMatching(dataloadDir(workspace.getDataloadsDir(), dataload.getId()),
				"raldefen-dataload-run.json")
				.stream()
				.map(r -> loadRun(r))
				.filter(r -> Objects.nonNull(r))
				.map(r -> refreshRunStatus(r))
				.collect(Collectors.toList());
	}

	public DataloadRun loadRun(String runFile) {
		if (runFile == null) {
			return null;
		}
		DataloadRun run = workspace.readJsonOrNew(runFile.toString(), DataloadRun.class);
		if (run == null) {
			return null;
		}

		// The path it was read from is stored on the run so cancelRun, deleteRuns and runDirectory
		// can find its files.
		run.setDataload_run_file(runFile);

		refreshRunStatus(run);
		return run;
	}

	public String saveRun(Dataload dataload, DataloadRun run, RunOptions runOptions) {
		// The run file follows the options' run directory. For a DML run it lands under the DML
		// dataloads directory rather than the normal one.
		String runFile = runInfoFile(runOptions.getRunDirectory(), dataload.getId(), run.getId());
		run.setDataload_run_file(runFile);
		workspace.writeJson(run.getDataload_run_file(), run);
		return run.getDataload_run_file();
	}

	/**
	 * Example: dir "/ws/dataloads" and id "42" give "/ws/dataloads/dataload-42"; runDir with run
	 * "7" appends "/run-7".
	 */
	public String dataloadDir(String dir, String dataloadId) {
		return dir + "/dataload-" + dataloadId;
	}

	public String runDir(String dir, String dataloadId, String runId) {
		return dataloadDir(dir, dataloadId) + "/run-" + runId;
	}

	public String dataloadInfoFile(String dir, String dataloadId) {
		return dataloadDir(dir, dataloadId) + "/" + "raldefen-dataload.json";
	}

	public String dataloadCountersFile(String dir, String dataloadId) {
		return dataloadDir(dir, dataloadId) + "/" + "raldefen-dataload-counters.json";
	}

	public String runInfoFile(String dir, String dataloadId, String runId) {
		return runDir(dir, dataloadId, runId) + "/" + "raldefen-dataload-run.json";
	}

	/**
	 * Prefers the parent of the stored run file, which is right for runs saved under any run
	 * directory. It falls back to the workspace dataloads layout only when no run file is set.
	 */
	public String runDirectory(DataloadRun run) {
		if (Dtils.isNotBlank(run.getDataload_run_file())) {
			return new File(run.getDataload_run_file()).getParent();
		} else {
			return runDir(WorkspaceManager.instance.getDataloadsDir(), run.getDataload_id(), run.getId());
		}
	}

	public Dataload readDataload(String dir, String dataloadId) {
		String path = dataloadInfoFile(dir, dataloadId);
		Dataload d = workspace.readJsonOrNew(path, Dataload.class);

		if (d == null) {
			throw new DataloadNotFoundException("Dataload info file not found for id " + dataloadId + " at " + path);
		}
		return d;
	}

	public void openDataloadFile(Dataload d) {
		String dataloadInfoJson = dataloadInfoFile(workspace.getDataloadsDir(), d.getId());
		Utils.openLocalFile(dataloadInfoJson);
	}

	public void copyDataloadInfoPath(Dataload dataload) {
		String dataloadInfoJson = dataloadInfoFile(workspace.getDataloadsDir(), dataload.getId());
		Utils.copyToClipboard(Dtils.normalizeFilePath(dataloadInfoJson));
	}

	public void openRunFile(DataloadRun run) {
		Utils.openLocalFile(run.getDataload_run_file());
	}

	public void openStatusFiles(DataloadRun run) {
		List<String> files = getStatusUrls(run);
		files.forEach(u -> openUrlOrFile(u));
	}

	public void openStatusFolders(DataloadRun run) {
		List<String> statusUrls = getStatusUrls(run);
		Utils.openFoldersOf(statusUrls);
	}

	public void copyStatusUrlsAsText(DataloadRun run) {
		List<String> statusUrls = getStatusUrls(run);
		String statusText = statusUrls.stream().collect(Collectors.joining("\n"));
		Utils.copyToClipboard(statusText);
	}

	public void showDataloaderVersion() {
		String currentVersion = DataloaderUtils.getCurrentVersion();
		Utils.showInfo("Dataloader Version", "Installed dataloader version is " + currentVersion);
	}

	public void updateDataloader() {
		DataloaderUpdater.INSTANCE.updateDataloader(true);
	}

	public List<String> getOutputUrls(DataloadRun run) {
		return collectUrls(run, s -> s.getOutput_urls());
	}

	public List<String> getStatusUrls(DataloadRun run) {
		return collectUrls(run, s -> s.getStatus_urls());
	}

	public List<String> getInputUrls(DataloadRun run) {
		return collectUrls(run, s -> s.getInput_urls());
	}

	/**
	 * Entries starting with "http" are kept as is; everything else is passed through
	 * normalizeFilePath. Duplicates are removed after that, keeping first-seen order.
	 */
	private List<String> collectUrls(DataloadRun run, Function<DataloadStep, List<String>> urlField) {
		List<String> urls = collectRawUrls(run, urlField);
		return urls
				.stream()
				.map(f -> f.startsWith("http") ? f : Dtils.normalizeFilePath(f))
				.distinct()
				.collect(Collectors.toList());
	}

	/**
	 * Walks the steps in order and keeps non-null entries without normalizing or deduplicating. A
	 * run without a dataload or steps gives an empty list.
	 */
	private List<String> collectRawUrls(DataloadRun run, Function<DataloadStep, List<String>> urlField) {
		List<String> urls = new ArrayList<>();
		if (run.getDataload() == null || run.getDataload().getSteps() == null) {
			return urls;
		}
		for (DataloadStep ds : run.getDataload().getSteps()) {
			List<String> urlsStep = urlField.apply(ds);
			if (urlsStep == null || urlsStep.isEmpty()) {
				continue;
			}

			urls.addAll(
					urlsStep
							.stream()
							.filter(u -> Objects.nonNull(u))
							.collect(Collectors.toList()));
		}
		return urls;
	}

	public void openInputFiles(DataloadRun run) {
		List<String> inputFiles = getInputUrls(run);
		inputFiles.forEach(f -> openUrlOrFile(f));
	}

	/**
	 * Any string beginning with "http" (so https too) opens as a URL; everything else opens as a
	 * local file.
	 */
	private void openUrlOrFile(String url) {
		if (url.startsWith("http")) {
			Utils.openUrl(url);
		} else {
			Utils.openLocalFile(url);
		}
	}

	public void openOutputFiles(DataloadRun run) {
		List<String> outputFiles = getOutputUrls(run);
		outputFiles.forEach(f -> openUrlOrFile(f));
	}

	public void copyOutputUrls(DataloadRun run) {
		List<String> outputFiles = getOutputUrls(run);
		String output = outputFiles.stream().collect(Collectors.joining("\n"));
		Utils.copyToClipboard(output);
	}

	public void copyInputUrls(DataloadRun run) {
		List<String> inputFiles = getInputUrls(run);
		String output = inputFiles.stream().collect(Collectors.joining("\n"));
		Utils.copyToClipboard(output);
	}

	public void openOutputFolders(DataloadRun run) {
		List<String> outputFiles = getOutputUrls(run);
		Utils.openFoldersOf(outputFiles);
	}

	public void openInputFolders(DataloadRun run) {
		List<String> inputFiles = getInputUrls(run);
		Utils.openFoldersOf(inputFiles);
	}

	public void copyRunFilePath(DataloadRun run) {
		Utils.copyToClipboard(Dtils.normalizeFilePath(run.getDataload_run_file()));
	}

	public void copyRunLogPath(DataloadRun run) {
		File file = runLogFile(run);
		Utils.copyToClipboard(Dtils.getAbsolutePath(file));
	}

	public void copyRunDirPath(DataloadRun run) {
		Utils.copyToClipboard(
				Dtils.normalizeFilePath(runDir(workspace.getDataloadsDir(), run.getDataload_id(), run.getId())));
	}

	public void fireRunUpdated(DataloadRun run) {
		eventNotifier.publish(EventType.DataloadRun_Updated, run);
	}

	public void copyInputParentDirs(DataloadRun run) {
		List<String> inputFiles = getInputUrls(run);
		// Parents are taken with File, so an http entry is split at its last slash like a path.
		String output = inputFiles.stream()
				.map(f -> new File(f).getParent())
				.collect(Collectors.joining("\n"));
		Utils.copyToClipboard(output);
	}

	public void copyOutputParentDirs(DataloadRun run) {
		List<String> outputFiles = getOutputUrls(run);
		String output = outputFiles
				.stream()
				.map(f -> new File(f).getParent())
				.collect(Collectors.joining("\n"));
		Utils.copyToClipboard(output);
	}

	public void copyStatusParentDirs(DataloadRun run) {
		List<String> statusFiles = getStatusUrls(run);
		String output = statusFiles
				.stream()
				.map(f -> new File(f).getParent())
				.collect(Collectors.joining("\n"));
		Utils.copyToClipboard(output);
	}

	public List<String> getBulkJobIds(DataloadRun run) {
		// Reuses collectRawUrls to gather bulk job ids from each step's input and output source.
		// Step order is kept and no duplicates are removed.
		return collectRawUrls(run, s -> {
			String inputBulkJobId = bulkJobIdOf(s.getInput());
			String outputBulkJobId = bulkJobIdOf(s.getOutput());

			return Utils.nonBlankList(inputBulkJobId, outputBulkJobId);
		});
	}

	private String bulkJobIdOf(StepSource input) {
		if (input == null) {
			return null;
		}
		return input.getString("bulk_job_id");
	}

	public void openBulkJobs(DataloadRun run) {

		if (run.getDataload() == null || run.getDataload().getSteps() == null) {
			return;
		}
		for (DataloadStep ds : run.getDataload().getSteps()) {
			StepSource input = ds.getInput();
			// Only Salesforce sources with a bulk job id are opened, using the connection named in
			// the source URL. The URL is "/<id>" relative to that connection, and a missing
			// connection is skipped silently.
			if (input != null && input.isSfdc() && Dtils.isNotBlank(bulkJobIdOf(input))) {
				SalesforceConnection conn = ConnectionService.INSTANCE.findByName(input.getUrlObj().getName());
				if (conn != null) {
					conn.openUrl("/" + bulkJobIdOf(input));
				}
			}
			StepSource output = ds.getOutput();
			if (output != null && output.isSfdc() && Dtils.isNotBlank(bulkJobIdOf(output))) {
				SalesforceConnection conn = ConnectionService.INSTANCE.findByName(output.getUrlObj().getName());
				if (conn != null) {
					conn.openUrl("/" + output.getString("bulk_job_id"));
				}
			}
		}
	}

	public List<String> listInputFilePaths(Dataload dataload) {

		List<String> fileNames = new ArrayList<>();
		for (DataloadStep ds : dataload.getSteps()) {
			if (ds.getInput() == null) {
				continue;
			}
			if (ds.getInput().getUrlObj() == null) {
				continue;
			}

			// Only file or Google Sheet inputs count. A sheet contributes its "gsheet_url" value,
			// and a file path is kept only if Dtils.isValidFile accepts it.
			if (ds.getInput().getType().isFile() || ds.getInput().getType().isGsheet()) {
				if (ds.getInput().getUrlObj().isGSheet()) {
					fileNames.add(ds.getInput().getString("gsheet_url"));
				} else {
					String path = ds.getInput().getUrlObj().getPath();
					if (Dtils.isValidFile(path)) {
						fileNames.add(path);
					}
				}
			}
		}
		return fileNames;
	}

	public List<String> listAttachmentFolders(Dataload dataload) {

		if (dataload == null) {
			return Dtils.listOf();
		}

		List<String> folderNames = new ArrayList<>();
		for (DataloadStep ds : dataload.getSteps()) {
			if (ds.getInput() == null) {
				continue;
			}

			// Both input and output may name an "attachments_folder". Each non-blank one is
			// listed, so a step can add two entries.
			String inputFolder = ds.getInput().getString("attachments_folder");
			if (Dtils.isNotBlank(inputFolder)) {
				folderNames.add(inputFolder);
			}

			String outputFolder = ds.getOutput() == null ? null
					: ds.getOutput().getString("attachments_folder");
			if (Dtils.isNotBlank(outputFolder)) {
				folderNames.add(outputFolder);
			}
		}
		return folderNames;
	}

	public void openDataloadInputs(Dataload dataload) {
		List<String> inputFileNames = listInputFilePaths(dataload);
		inputFileNames.forEach(this::openUrlOrFile);
	}

	public void openDataloadAttachments(Dataload dataload) {
		List<String> attachmentFolders = listAttachmentFolders(dataload);
		attachmentFolders.forEach(this::openUrlOrFile);
	}

	public void copyDataloadInputs(Dataload dataload) {
		List<String> inputFileNames = listInputFilePaths(dataload);
		String allFileNames = inputFileNames.stream().collect(Collectors.joining("\n"));
		Utils.copyToClipboard(allFileNames);

	}

	public void copyDataloadAttachments(Dataload dataload) {
		List<String> attachmentFolders = listAttachmentFolders(dataload);
		String folderNames = attachmentFolders.stream().collect(Collectors.joining("\n"));
		Utils.copyToClipboard(folderNames);
	}

	public void createDmlDataload(DmlJob dmlJob) {
		// The script type is detected first. toDataloadType throws for anything other than delete,
		// update, purge or undelete, so nothing is saved for those.
		ScriptType scriptType = ScriptExecutor.instance.detectType(dmlJob.getSql());

		Dataload dataload = new Dataload();
		dataload.setId(Utils.uniqueTimestamp());
		dataload.setCreated_at(ZonedDateTime.now());
		dataload.setName("Dml dataload - " + dmlJob.getConnection() + " - " + scriptType);

		DataloadStep step = new DataloadStep();
		step.setName("Dml dataload step - " + scriptType);
		step.setType(toDataloadType(scriptType));
		step.setActive(true);

		// The step reads from the job's Salesforce connection, and its write batch size and thread
		// count come from the query-results preferences.
		StepSource input = new StepSource()
				.setUrl("sfdc:" + dmlJob.getConnection())
				.setString("sql", dmlJob.getSql())
				.setInt("write_batch_size", Preferences.getQueryResultsWriteBatchSize())
				.setInt("write_threads", Preferences.getQueryResultsWriteThreads());

		step.setInput(input);

		dataload.getSteps().add(step);

		// Save a copy for Dml Dataload
		saveDmlDataloadInfo(dataload);

		// Links the job to the dataload id so deleteDmlJobFiles can later find dataload-<id> under
		// the DML directory.
		dmlJob.setDataloadId(dataload.getId());

		RunOptions ro = new RunOptions();
		// The DML directory and the dml flag decide where the run file goes (see saveRun) and make
		// nextRunNumber use the "dmlcounter" key.
		ro.setRunDirectory(WorkspaceManager.instance.getDmlDataloadsDir());
		ro.setDml(true);

		runLauncher.startNewRun(runMonitor, dmlJob, dataload, ro);
	}

	public DataloadRun queryViaBulkApi(SalesforceConnection connection, String soql, boolean isPkChunkingEnabled) {
		Dataload dataload = new Dataload();
		dataload.setId(Utils.uniqueTimestamp());
		dataload.setCreated_at(ZonedDateTime.now());
		dataload.setName("Query via Bulk Api - " + connection.getName());
		// Notifications are cleared and the run is started with notifyOnFinish false, so the query
		// finishes without alerts.
		dataload.setNotifications(null);

		DataloadStep step = new DataloadStep();
		step.setName("Query via Bulk Api");
		step.setType(DataloadType.export);
		step.setActive(true);

		StepSource input = new StepSource()
				.setUrl("sfdc:" + connection.getName())
				.setString("soql", soql)
				.setString("api_type", "bulk")
				.setString("read_api_type", "bulk");

		if (isPkChunkingEnabled) {
			input.setBoolean("bulk_api_pk_chunking_enabled", true);
		}
		step.setInput(input);
		step.setOutput(new StepSource().setUrl("file://${run.dir}"));

		dataload.getSteps().add(step);

		// The definition is saved in the SOQL bulk API directory, while its runs go to
		// soqlbulkapi-dataloads under the temp directory.
		String dataloadInfoFile = dataloadInfoFile(workspace.getSoqlBulkApiDataloadsDir(), dataload.getId());
		writeDataloadFile(dataloadInfoFile, dataload);

		return runLauncher.startNewRun(runMonitor, null, dataload,
				new RunOptions().setShowProgress(false)
						.setNotifyOnFinish(false)
						.setRunDirectory(workspace.getTempDir() + "/soqlbulkapi-dataloads"));
	}

	private DataloadType toDataloadType(ScriptType scriptType) {
		if (scriptType.isDelete()) {
			return DataloadType.sql_delete;
		} else if (scriptType.isUpdate()) {
			return DataloadType.sql_update;
		} else if (scriptType.isPurge()) {
			return DataloadType.sql_purge;
		} else if (scriptType.isUndelete()) {
			return DataloadType.sql_undelete;
		} else {
			throw new UnsupportedOperationException("Script type " + scriptType + " is not supported");
		}
	}

	public void deleteDmlJobFiles(DmlJob job) {
		File dir = new File(dataloadDir(workspace.getDmlDataloadsDir(), job.getDataloadId()));
		Dtils.deleteDir(dir);
	}

	/**
	 * The dataloader jars are removed first, then updateDataloader runs the dataloader updater again.
	 */
	public void resetDataloader() {
		DataloaderUtils.deleteDataloaderJars();
		updateDataloader();
	}

	public void openRunEditor(DataloadRun run) {
		Utils.executeCommandWithData("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor",
				new DataCopyMapping(run));
	}

	public void replaceSfdcConnection(String oldName, String newName) {

		// Uses loadDataloads, so this works without a license check. Every dataload is saved
		// again, even when no URL changed.
		List<Dataload> dataloads = loadDataloads();
		for (Dataload d : dataloads) {
			for (DataloadStep ds : d.getSteps()) {
				replaceConnectionInStep(oldName, newName, ds);
			}
			saveDataloadInfo(d);
		}
	}

	private void replaceConnectionInStep(String oldName, String newName, DataloadStep ds) {
		String inputUrl = ds.getInput().getUrl();
		// The connection name after "sfdc:" is compared ignoring case: with oldName "Prod",
		// "sfdc:prod" becomes "sfdc:" + newName.
		if (Dtils.isNotBlank(inputUrl) && inputUrl.startsWith("sfdc:")) {
			String conn = StringUtils.substringAfter(inputUrl, "sfdc:");
			if (conn.equalsIgnoreCase(oldName)) {
				ds.getInput().setUrl("sfdc:" + newName);
			}
		}

		if (ds.getOutput() == null) {
			return;
		}

		String outputUrl = ds.getOutput().getUrl();
		if (Dtils.isNotBlank(outputUrl) && outputUrl.startsWith("sfdc:")) {
			String conn = StringUtils.substringAfter(outputUrl, "sfdc:");
			if (conn.equalsIgnoreCase(oldName)) {
				ds.getOutput().setUrl("sfdc:" + newName);
			}
		}
	}

	/**
	 * Ids are compared ignoring case, and null is returned when unlicensed or when no dataload
	 * matches.
	 */
	public Dataload findDataloadById(String id) {
		return listDataloads()
				.stream()
				.filter(e -> e.getId().equalsIgnoreCase(id))
				.findFirst()
				.orElse(null);
	}

	public void openNewDataload() {
		LicenseFeatures.INSTANCE.requireLicense();

		// A new dataload cannot be created without at least one Salesforce connection; otherwise a
		// BusinessException is thrown before the editor opens.
		if (ConnectionService.INSTANCE.getConnections().isEmpty()) {
			throw new BusinessException(
					"There are no Salesforce connections. Please create a salesforce connection and try again.");
		}

		// A null dataload tells the editor dialog to start a new definition.
		new DataloadEditorDialog(Utils.getModalShell(), null).open();
	}

}
