/*
 * Covers two parts of scheduling. The first is SchedulerService's private isDue, reached by
 * reflection, which decides from a cron expression whether a job fired within a time window. The
 * second is ScheduledJobService.saveRun, which must merge a finished run into the stored job
 * without undoing changes made while the run was processing.
 */
package com.raldefen.realfire.internal.scheduledjobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raldefen.dataloader.common.model.RunStatus;
import com.raldefen.realfire.internal.connection.StandInConnection;
import com.raldefen.realfire.internal.scheduledjobs.model.ScheduleType;
import com.raldefen.realfire.internal.scheduledjobs.model.ScheduledJob;
import com.raldefen.realfire.internal.scheduledjobs.model.ScheduledRun;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.time.ZonedDateTime;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What the scheduler's check does past its Enterprise check: is an active job due since the last check. */
class SchedulerServiceTest {
	@Test
	void aCronJobIsDueWhenItFiredSinceTheLastCheck() throws Exception {
		// isDue is private, so it is looked up by its (job, last check, now) signature and opened
		// with setAccessible; if that signature changes, the lookup throws NoSuchMethodException.
		Method isDue = SchedulerService.class.getDeclaredMethod("isDue", ScheduledJob.class, ZonedDateTime.class, ZonedDateTime.class);
		isDue.setAccessible(true);
		// A six-field cron with '?' in the day-of-week field, which fires at second 0 of every
		// minute.
		ScheduledJob job = new ScheduledJob().setScheduleType(ScheduleType.cron).setCron("0 * * * * ?");
		ZonedDateTime now = ZonedDateTime.now();
		// A two-minute window always contains a minute boundary, so the job is due.
		assertEquals(true, isDue.invoke(SchedulerService.INSTANCE, job, now.minusMinutes(2), now));
		ZonedDateTime earlier = now.minusMinutes(3).withSecond(5);
		// The window runs from hh:mm:05 to hh:mm:55 and ends before the next second 0, so no
		// firing falls inside it.
		assertEquals(false, isDue.invoke(SchedulerService.INSTANCE, job, earlier, earlier.plusSeconds(50)));
	}

	/** A run that ends after its job was made inactive records its outcome and leaves the job inactive. */
	@Test
	void aRunKeepsTheEditsMadeToItsJobMeanwhile(@TempDir Path workspace) throws Exception {
		StandInConnection.useWorkspace(workspace);
		ScheduledJobService service = ScheduledJobService.INSTANCE;
		ScheduledJob job = new ScheduledJob().setName("Nightly").setActive(true);
		service.add(job);
		ScheduledRun run = new ScheduledRun().setJob(job).setStartTime(ZonedDateTime.now()).setStatus(RunStatus.processing);
		// The job is inactivated after the run has started, which stands for an edit made while
		// the run is still processing.
		service.inactivate(service.getJobs());
		// Saving the success must record the last status on the stored job while keeping it
		// inactive, rather than restoring the active flag the job had when the run began.
		service.saveRun(run.setStatus(RunStatus.success), false);
		ScheduledJob stored = service.getJobs().get(0);
		assertEquals(false, stored.isActive());
		assertEquals(RunStatus.success, stored.getLastRunStatus());
	}
}
