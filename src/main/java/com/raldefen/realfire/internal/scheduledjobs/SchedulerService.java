/*
 * Runs active scheduled jobs in the background while started and the license is enterprise. A
 * single-thread ticker checks every 30 seconds for jobs due between the previous check and now,
 * and hands each due job to a worker pool. runningJobs holds the ids of jobs in progress so a job
 * is never started twice at once. Each run is saved through ScheduledJobService when it starts,
 * after every task and when it ends, and each dataload task blocks its worker until the dataload
 * finishes.
 */
package com.raldefen.realfire.internal.scheduledjobs;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.dataloader.common.model.Dataload;
import com.raldefen.dataloader.common.model.DataloadRun;
import com.raldefen.dataloader.common.model.RunStatus;
import com.raldefen.realfire.internal.dataload.DataloadService;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.scheduledjobs.model.ScheduleType;
import com.raldefen.realfire.internal.scheduledjobs.model.ScheduledJob;
import com.raldefen.realfire.internal.scheduledjobs.model.ScheduledRun;
import com.raldefen.realfire.internal.scheduledjobs.model.ScheduledTask;
import com.raldefen.realfire.internal.scheduledjobs.model.ScheduledTaskRun;

import java.text.ParseException;
import java.time.ZonedDateTime;
import java.util.Comparator;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.quartz.CronExpression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the active scheduled jobs when due: a cron job at each fire time of its expression, a
 * one-time job once when its time has passed. Due jobs are looked for every interval; a job still
 * running is not started again.
 */
public class SchedulerService {

	private static final Logger LOG = LoggerFactory.getLogger(SchedulerService.class);

	public static final SchedulerService INSTANCE = new SchedulerService();

	/**
	 * Used both as the check interval and as the wait step while a dataload runs.
	 */
	private static final long INTERVAL_SECONDS = 30;

	private ScheduledExecutorService ticker;
	private ExecutorService workers;
	/**
	 * End of the last checked window; a job is due when a fire time falls after it and no later
	 * than now.
	 */
	private ZonedDateTime lastCheck;
	private ZonedDateTime startedAt;
	/**
	 * Concurrent set, since the ticker adds ids and worker threads remove them.
	 */
	private final Set<String> runningJobs = ConcurrentHashMap.newKeySet();

	private SchedulerService() {
	}

	public synchronized void start() {
		if (isRunning())
			return;
		// Starting the window at now means fire times before start are never caught up.
		lastCheck = startedAt = ZonedDateTime.now();
		workers = Executors.newCachedThreadPool();
		ticker = Executors.newSingleThreadScheduledExecutor();
		// The first check comes one interval after start; a fixed delay keeps a slow check from
		// overlapping the next.
		ticker.scheduleWithFixedDelay(this::checkJobs, INTERVAL_SECONDS, INTERVAL_SECONDS, TimeUnit.SECONDS);
		LOG.info("Scheduler started");
	}

	/**
	 * Runs already going are left to finish.
	 */
	public synchronized void stop() {
		if (!isRunning())
			return;
		// shutdownNow interrupts a check in progress, while shutdown lets running jobs finish;
		// clearing the ticker makes isRunning false, and a later start creates new pools.
		ticker.shutdownNow();
		workers.shutdown();
		ticker = null;
		LOG.info("Scheduler stopped");
	}

	public synchronized boolean isRunning() {
		return ticker != null && !ticker.isShutdown();
	}

	public String getInfo() {
		StringBuilder sb = new StringBuilder();
		sb.append("Status: ").append(isRunning() ? "Running" : "Paused").append('\n');
		if (isRunning()) {
			sb.append("Started at: ").append(startedAt).append('\n');
			sb.append("Last checked at: ").append(lastCheck).append('\n');
		}
		sb.append("Check interval: ").append(INTERVAL_SECONDS).append(" seconds\n");
		sb.append("Running jobs: ").append(runningJobs.size());
		return sb.toString();
	}

	private void checkJobs() {
		ZonedDateTime now = ZonedDateTime.now();
		try {
			if (!LicenseFeatures.INSTANCE.isEnterprise())
				return;
			for (ScheduledJob job : ScheduledJobService.INSTANCE.activeJobs()) {
				// add returns false when the id is already present, so a job still running is
				// skipped for this window.
				if (isDue(job, lastCheck, now) && runningJobs.add(job.getId())) {
					workers.submit(() -> runJob(job));
				}
			}
		} catch (Exception e) {
			LOG.error("Error while checking scheduled jobs", e);
		} finally {
			// The window moves forward even after an error or an early return, so fire times
			// passed then are skipped, not run later.
			lastCheck = now;
		}
	}

	private boolean isDue(ScheduledJob job, ZonedDateTime from, ZonedDateTime to) {
		if (job.getScheduleType() == ScheduleType.one_time) {
			// Due when the time is at or before now and the job has never run; runJob saves the
			// start time at once, which keeps the job from firing again.
			return job.getOneTimeAt() != null && !job.getOneTimeAt().isAfter(to) && job.getLastRunTime() == null;
		}
		try {
			Date next = new CronExpression(job.getCron()).getNextValidTimeAfter(TypeUtils.toUtilDate(from));
			// Example, every 15 minutes: window 10:14:50 to 10:15:20 gives next 10:15:00, which is
			// not after 10:15:20, so due; window 10:15:20 to 10:15:50 gives 10:30:00, not due.
			// Several fire times in one window still give one run.
			return next != null && !next.after(TypeUtils.toUtilDate(to));
		} catch (ParseException e) {
			LOG.error("Cron parse error of job " + job.getName() + ": " + e.toString());
			return false;
		}
	}

	private void runJob(ScheduledJob job) {
		ScheduledJobService service = ScheduledJobService.INSTANCE;
		ScheduledRun run = new ScheduledRun().setJob(job).setStartTime(ZonedDateTime.now())
				.setStatus(RunStatus.processing);
		try {
			// Saving the processing run first sets the job's last run time before any task starts.
			service.saveRun(run, true);
			job.getTasks().stream().filter(ScheduledTask::isActive)
					.sorted(Comparator.comparingInt(ScheduledTask::getOrder)).forEach(task -> {
						ScheduledTaskRun taskRun = new ScheduledTaskRun().setTaskId(task.getId());
						run.add(taskRun);
						runTask(task, taskRun);
						service.saveRun(run, false);
					});
			// Any task status other than success or completed marks the whole run as completed
			// with errors.
			boolean failed = run.getTaskRuns().stream().anyMatch(t -> t.getStatus() != RunStatus.success
					&& t.getStatus() != RunStatus.completed);
			run.setStatus(failed ? RunStatus.completed_with_errors : RunStatus.success);
		} catch (Exception e) {
			LOG.error("Error while running scheduled job " + job.getName(), e);
			run.setStatus(RunStatus.error).setDetails(e.toString());
		} finally {
			run.setEndTime(ZonedDateTime.now());
			service.saveRun(run, false);
			// Removed in the finally block, so a failed run does not block the job's later fire
			// times.
			runningJobs.remove(job.getId());
		}
	}

	/**
	 * A dataload task names its dataload by id in its details; the dataload runs without prompts
	 * and the task waits until it ends.
	 */
	private void runTask(ScheduledTask task, ScheduledTaskRun taskRun) {
		try {
			Dataload dataload = DataloadService.instance.findDataloadById(task.getDetails());
			if (dataload == null) {
				taskRun.setStatus(RunStatus.error).setDetails("Dataload [" + task.getDetails() + "] of task ["
						+ task.getName() + "] not found");
				return;
			}
			CompletableFuture<DataloadRun> finished = new CompletableFuture<>();
			// The callback completes the future when the dataload ends, which wakes the wait below
			// early.
			DataloadRun dr = DataloadService.instance.startRun(dataload, false, false, true, finished::complete);
			RunStatus status = waitForRun(dataload, dr, finished);
			taskRun.setStatus(status).setDetails(task.getName() + ": " + status.getLabel());
		} catch (Exception e) {
			LOG.error("Error while running task " + task.getName(), e);
			taskRun.setStatus(RunStatus.error).setDetails(task.getName() + ": " + e.getMessage());
		}
	}

	/**
	 * The status is read back from the stored runs, as the dataload process writes it there.
	 */
	private RunStatus waitForRun(Dataload dataload, DataloadRun started, CompletableFuture<DataloadRun> finished)
			throws Exception {
		while (true) {
			try {
				// Waits up to one interval, then checks the stored run whether or not the callback
				// has fired.
				finished.get(INTERVAL_SECONDS, TimeUnit.SECONDS);
			} catch (TimeoutException e) {
				// look at the stored run below
			}
			RunStatus status = DataloadService.instance.listRuns(dataload).stream()
					.filter(r -> r.getId() != null && r.getId().equals(started.getId())).map(DataloadRun::getStatus)
					.findFirst().orElse(null);
			// The stored run is matched by the id of the started run; a finished status ends the
			// wait.
			if (status != null && status.isFinished())
				return status;
			if (finished.isDone())
				return status != null ? status : RunStatus.error;
		}
	}
}
