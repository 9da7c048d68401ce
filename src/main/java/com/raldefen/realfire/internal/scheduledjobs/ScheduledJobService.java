/*
 * Stores scheduled jobs and their runs as JSON files under the workspace's scheduled jobs
 * directory, in one directory per job id holding the job file and a runs directory with one
 * directory per run. Each change is written to disk, then published as an event. Reads and writes
 * of job files share this service's lock, and run saves also copy the last run time and status
 * into the stored job. Pausing and resuming are handed to SchedulerService.
 */
package com.raldefen.realfire.internal.scheduledjobs;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.event.EventService;
import com.raldefen.realfire.internal.event.EventType;
import com.raldefen.realfire.internal.scheduledjobs.model.ScheduledJob;
import com.raldefen.realfire.internal.scheduledjobs.model.ScheduledRun;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

import java.io.File;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Keeps the scheduled jobs and their runs as json files under the scheduled jobs directory: one
 * directory per job with its config file, and below it one directory per run.
 */
public class ScheduledJobService {

	public static final ScheduledJobService INSTANCE = new ScheduledJobService();

	private static final String JOB_FILE = "scheduled-job.json";
	private static final String RUN_FILE = "scheduled-run.json";

	private WorkspaceManager workspace = WorkspaceManager.instance;
	private EventService events = EventService.INSTANCE;

	private ScheduledJobService() {
	}

	/**
	 * Sorted by name. Each task gets its job back, as the link is not stored.
	 */
	public synchronized List<ScheduledJob> getJobs() {
		// Reads every job file afresh from disk; files that give no job are dropped by the null
		// filter.
		List<ScheduledJob> jobs = Dtils.listFiles(new File(workspace.getScheduledJobsDir()), JOB_FILE).stream()
				.map(f -> workspace.readJsonOrCreate(f.getAbsolutePath(), ScheduledJob.class, false))
				.filter(Objects::nonNull).collect(Collectors.toList());
		// Tasks are linked back to their job after reading, since the stored JSON has no such
		// link.
		jobs.forEach(j -> j.getTasks().forEach(t -> t.setJob(j)));
		jobs.sort(TypeUtils.compare(ScheduledJob::getName));
		return jobs;
	}

	public void add(ScheduledJob job) {
		// The creation time is stamped only here, so updates keep the original value.
		job.setCreatedAt(ZonedDateTime.now());
		save(job);
		events.publish(EventType.ScheduledJob_Added, job);
	}

	public void updateJob(ScheduledJob job) {
		save(job);
		events.publish(EventType.ScheduledJob_Updated, job);
	}

	public void duplicateJobs(List<ScheduledJob> jobs) {
		jobs.forEach(j -> {
			ScheduledJob copy = j.deepClone();
			// Tasks are cloned one by one and set on the copy, so the copy does not share task
			// objects with the source.
			copy.setTasks(j.getTasks().stream().map(t -> t.deepClone()).collect(Collectors.toList()));
			// Clearing the last run makes the copy look never run; for a one-time job this lets
			// the scheduler fire it, as it is only due while the last run time is null.
			copy.setLastRunTime(null).setLastRunStatus(null);
			add(copy);
		});
	}

	public void deleteJobs(List<ScheduledJob> jobs) {
		// Removing the job directory also removes all its runs; a single event covers the whole
		// list.
		jobs.forEach(j -> Dtils.deleteDirQuietly(jobDir(j)));
		events.publish(EventType.ScheduledJob_Deleted, jobs);
	}

	public void activate(List<ScheduledJob> jobs) {
		setActive(jobs, true);
	}

	public void inactivate(List<ScheduledJob> jobs) {
		setActive(jobs, false);
	}

	private void setActive(List<ScheduledJob> jobs, boolean active) {
		// Each job is saved and published as its own update event.
		jobs.forEach(j -> updateJob(j.setActive(active)));
	}

	public File getConfigFile(ScheduledJob job) {
		return new File(jobDir(job), JOB_FILE);
	}

	/**
	 * Newest first; each run gets its job back.
	 */
	public List<ScheduledRun> getRuns(ScheduledJob job) {
		List<ScheduledRun> runs = Dtils.listFiles(new File(jobDir(job), "runs"), RUN_FILE).stream()
				.map(f -> workspace.readJsonOrCreate(f.getAbsolutePath(), ScheduledRun.class, false))
				.filter(Objects::nonNull).collect(Collectors.toList());
		runs.forEach(r -> r.setJob(job));
		// Reverse order of start time puts the newest run first.
		runs.sort(TypeUtils.compareReverse(ScheduledRun::getStartTime));
		return runs;
	}

	public File getRunDirectory(ScheduledRun run) {
		return new File(jobDir(run.getJob()), "runs/" + run.getId());
	}

	public List<File> getRunFiles(ScheduledRun run) {
		return Dtils.listFiles(getRunDirectory(run));
	}

	public void deleteRuns(List<ScheduledRun> runs) {
		runs.forEach(r -> Dtils.deleteDirQuietly(getRunDirectory(r)));
		events.publish(EventType.ScheduledRuns_Deleted, runs);
	}

	/**
	 * Stores the run and copies its status and start time to its job as the last run.
	 */
	public void saveRun(ScheduledRun run, boolean isNew) {
		// The run file is written outside the lock; only the job file update below needs it.
		workspace.writeJson(new File(getRunDirectory(run), RUN_FILE), run);
		ScheduledJob job = run.getJob();
		// The in-memory job is updated too, so callers holding it see the last run at once.
		job.setLastRunTime(run.getStartTime()).setLastRunStatus(run.getStatus());
		synchronized (this) {
			// The stored job is read again under the lock and only its last run fields are
			// changed, so edits saved meanwhile are kept; the in-memory job is saved only when no
			// stored job is read.
			ScheduledJob stored = workspace.readJsonOrCreate(getConfigFile(job).getAbsolutePath(), ScheduledJob.class, false);
			save((stored != null ? stored : job).setLastRunTime(run.getStartTime()).setLastRunStatus(run.getStatus()));
		}
		events.publish(isNew ? EventType.ScheduledRun_Added : EventType.ScheduledRun_Updated, run);
	}

	public boolean isRunning() {
		return SchedulerService.INSTANCE.isRunning();
	}

	public void pause() {
		SchedulerService.INSTANCE.stop();
	}

	public void resume() {
		SchedulerService.INSTANCE.start();
	}

	public String getSchedulerInfo() {
		return SchedulerService.INSTANCE.getInfo();
	}

	private synchronized void save(ScheduledJob job) {
		// Task order is rewritten from list position before each save; the scheduler runs tasks
		// sorted by this order.
		for (int i = 0; i < job.getTasks().size(); i++) {
			job.getTasks().get(i).setOrder(i);
		}
		workspace.writeJson(getConfigFile(job), job);
	}

	private File jobDir(ScheduledJob job) {
		return new File(workspace.getScheduledJobsDir(), job.getId());
	}

	/**
	 * Package-private for the scheduler; reads all jobs from disk on each call and keeps only the
	 * active ones.
	 */
	List<ScheduledJob> activeJobs() {
		return getJobs().stream().filter(ScheduledJob::isActive).collect(Collectors.toCollection(ArrayList::new));
	}
}
