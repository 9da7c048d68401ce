/*
 * Keeps the persisted list of DML jobs: each submitted statement becomes a DmlJob stored as JSON
 * in the workspace and handed to DataloadService, which runs it as a dataload. Job status, timing
 * and row counts are copied from the matching DataloadRun by applyRunStatus, both when the list is
 * loaded and whenever updateJob is called. Changes to the list are written back with saveJobs, and
 * Dml_Added, Dml_Updated and Dml_Removed events tell listeners which job changed.
 */
package com.raldefen.realfire.internal.dmljobs;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.DataloadRun;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.common.model.ProcessingStats;
import com.raldefen.dataloader.common.model.RunStatus;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.counter.store.ExecutionCounters;
import com.raldefen.realfire.internal.dataload.DataloadService;
import com.raldefen.realfire.internal.dmljobs.model.DmlJob;
import com.raldefen.realfire.internal.dmljobs.model.DmlJobs;
import com.raldefen.realfire.internal.editor.queryeditor.ScriptExecutor;
import com.raldefen.realfire.internal.event.EventService;
import com.raldefen.realfire.internal.event.EventType;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class DmlJobManager {
	
	/**
	 * Created eagerly when the class loads, so the job file is read and refreshed once, before any
	 * caller can use the manager.
	 */
	public static DmlJobManager instance = new DmlJobManager();
	
	private WorkspaceManager workspace = WorkspaceManager.instance;
	/**
	 * Replaced on load and by deleteJobs; other methods change it in place.
	 */
	private DmlJobs jobs; 

	private DmlJobManager() {
		loadJobs(); 
	}
	
	private void loadJobs() {
		// If readJson returns null, an empty DmlJobs is used instead, so the rest of the class
		// never works on a null list.
		jobs = Dtils.firstNotNull(workspace.readJson(workspace.getDmlExecutionsPath(), DmlJobs.class), new DmlJobs()); 
		// Statuses may have moved on since the last save, so each job is refreshed from its run
		// file and the result is written back at once.
		jobs.getItems().forEach(this::applyRunStatus);
		saveJobs();
	}

	private void saveJobs() {
		workspace.writeJson(workspace.getDmlExecutionsPath(), jobs);
	}
	
	/**
	 * All three checks run before a job number is taken or anything is stored.
	 */
	public synchronized void submitDml(SalesforceConnection connection, String sql) {
		connection.connectIfNeeded();
		LicenseFeatures.INSTANCE.requireEnterprise("DML Jobs");
		connection.checkNotReadonly();
		
		DmlJob job = new DmlJob();
		// The job number comes from a counter file in the workspace under the key dmlexecutions,
		// not from the size of the list.
		job.setDmlNum(ExecutionCounters.nextNumber(this.workspace.getDmlExecutionsCountersPath(), "dmlexecutions"));
		job.setType(ScriptExecutor.instance.detectType(sql));
		job.setConnection(connection.getName());
		job.setSql(sql);
		job.setSubmittedAt(ZonedDateTime.now());
		job.setStatus(RunStatus.created);
		
		jobs.add(job);
		// The list is kept newest first; saving and publishing happen before the dataload is
		// created, so the job is already on disk and announced when createDmlDataload runs.
		sortJobs();
		saveJobs();
		EventService.INSTANCE.publish(EventType.Dml_Added, job);
		
		DataloadService.instance.createDmlDataload(job); 
		// Saved a second time so the stored copy reflects the job after createDmlDataload has run.
		saveJobs();
	}

	public List<DmlJob> getJobs() {
		return jobs.getItems();
	}
	
	private void sortJobs() {
		// The arguments are swapped to sort in descending order: a job submitted at 11:00 comes
		// before one submitted at 10:00.
		jobs.getItems().sort((a , b) -> TypeUtils.compare(b.getSubmittedAt(), a.getSubmittedAt()));
	}

	public void updateJob(DmlJob dml) {
		// A job not yet linked to a run has nothing to copy, so it is left as is and nothing is
		// written.
		if( dml.getDataloadRunId() == null) {
			return;
		}
		
		applyRunStatus(dml);
		saveJobs();	
	}

	private void applyRunStatus(DmlJob dml) {
		DataloadRun run = findRun(dml);
		if( run == null ) {
			return; 
		}
		dml.setStatus(run.getStatus());
		dml.setMessage(run.getMessage());
		dml.setStartedAt(run.getStarted_at());
		dml.setCompletedAt(run.getCompleted_at());
		// The step and stats lookups are wrapped in Dtils.runQuietly; status, message and times
		// above are already set outside it.
		Dtils.runQuietly(() -> {
			if( run.getDataload() != null ) {
				// Only the first step of the run's dataload is read for counts and status file
				// paths.
				DataloadStep step = run.getDataload().getSteps().get(0);
				ProcessingStats stats = step.getStats();
				if( stats != null ) {
					// negative counts mean the value is not known yet
					dml.setTotal(stats.getTotal() < 0 ? null : stats.getTotal());
					dml.setProcessed(stats.getDone() < 0 ? null : stats.getDone());
					dml.setErrors(stats.getErrors() < 0 ? null : stats.getErrors());
					dml.setSuccess(stats.getSuccess() < 0 ? null : stats.getSuccess());
					dml.setSkipped(stats.getSkipped() < 0 ? null : stats.getSkipped());
				}
				dml.setStatusFiles(step.getStatus_urls());
			}
		});
	}

	public DataloadRun findRun(DmlJob dml) {
		// Resolves the run's info file in the DML dataloads directory from the job's dataload id
		// and run id; a null result is treated by callers as no run.
		return DataloadService.instance.loadRun(DataloadService.instance.runInfoFile(WorkspaceManager.instance.getDmlDataloadsDir(), dml.getDataloadId(), dml.getDataloadRunId())); 
	}

	public void cancelJob(DmlJob dml) {
		if( !Utils.askQuestion("Cancel Execution?", "Are you sure you want to cancel the execution of DML Job#" + dml.getDmlNum() + " with sql [" + dml.getSql() + "]?") ) {
			return; 
		}
		
		// With no run the job is marked cancelled and saved here; otherwise the run itself is
		// cancelled through DataloadService and the job's status is not changed in this method.
		DataloadRun run = DataloadService.instance.loadRun(dml.getDataloadRunFile()); 
		if( run == null ) {
			dml.setStatus(RunStatus.cancelled);
			saveJobs();
		} else {
			DataloadService.instance.cancelRun(run, false);
		}
		EventService.INSTANCE.publish(EventType.Dml_Updated, dml);
	}

	public void reexecute(DmlJob dml, String targetConnectionName) {
		SalesforceConnection connection = ConnectionService.INSTANCE.findByName(targetConnectionName); 
		if( connection == null ) {
			Utils.showError("Connection not found", "Invalid connection name [" + targetConnectionName + "]");
			return; 
		}
		
		// A re-execution is a new job with its own number and submission time; the original job is
		// left unchanged.
		submitDml(connection, dml.getSql());
	}

	public void deleteJobs(List<DmlJob> selectedItems) {
		if( selectedItems.isEmpty() ) {
			return; 
		}
		
		// A single unfinished job blocks the whole deletion, so no files are removed unless every
		// selected job is finished.
		if(selectedItems.stream().filter(run -> ! run.getStatus().isFinished() ).findFirst().isPresent() ) {
			Utils.showError("Delete Error", "There are non-finished DML Jobs in the selected list. Please cancel the jobs and then try to delete."); 
			return; 
		}
		
		if( !Utils.askQuestion("Delete Executions", "Delete selected [" + selectedItems.size() + "] DML Jobs?") ) {
			return; 
		}
		
		
		// Used only as a set of selected job ids; the list is rebuilt without them, so deleting 2
		// of 5 jobs leaves 3.
		Map<String, String> runIds = new HashMap<>();
		selectedItems.forEach(run -> {
			DataloadService.instance.deleteDmlJobFiles(run);
			runIds.put(run.getId(), "");
		});
		
		jobs.setItems(jobs.getItems().stream().filter(r -> ! runIds.containsKey(r.getId())).collect(Collectors.toList()));
		saveJobs();
		
		// Removal events are published after the save, so listeners that reload the list get it
		// without the deleted jobs.
		selectedItems.forEach(r -> EventService.INSTANCE.publish(EventType.Dml_Removed, r));
	}

	public void openStatusFiles(DmlJob dml) {
		for( String file : dml.getStatusFiles()) {
			Utils.openLocalFile(file); 
		}
	}

	public void renameConnection(String oldName, String newName) {
		for(DmlJob dml :jobs.getItems() ) {
			// Names are matched case-insensitively, and the file is saved once for each renamed
			// job.
			if( dml.getConnection().equalsIgnoreCase(oldName)) {
				dml.setConnection(newName); 
				saveJobs();
				EventService.INSTANCE.publish(EventType.Dml_Updated, dml);
			}			
		}
	}

	public void openLog(DmlJob dml) {
		// The log is expected beside the run file, with .json replaced by .log.
		Utils.openLocalFile(dml.getDataloadRunFile().replace(".json", ".log")); 
	}

	public void openRunFolder(DmlJob dml) {
		Utils.openPath(dml.getDataloadRunFile());
	}

}
