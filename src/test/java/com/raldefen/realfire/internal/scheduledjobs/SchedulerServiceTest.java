package com.raldefen.realfire.internal.scheduledjobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raldefen.realfire.internal.scheduledjobs.model.ScheduleType;
import com.raldefen.realfire.internal.scheduledjobs.model.ScheduledJob;

import java.lang.reflect.Method;
import java.time.ZonedDateTime;

import org.junit.jupiter.api.Test;

/** What the scheduler's check does past its Enterprise check: is an active job due since the last check. */
class SchedulerServiceTest {
	@Test
	void aCronJobIsDueWhenItFiredSinceTheLastCheck() throws Exception {
		Method isDue = SchedulerService.class.getDeclaredMethod("isDue", ScheduledJob.class, ZonedDateTime.class, ZonedDateTime.class);
		isDue.setAccessible(true);
		ScheduledJob job = new ScheduledJob().setScheduleType(ScheduleType.cron).setCron("0 * * * * ?");
		ZonedDateTime now = ZonedDateTime.now();
		assertEquals(true, isDue.invoke(SchedulerService.INSTANCE, job, now.minusMinutes(2), now));
		ZonedDateTime earlier = now.minusMinutes(3).withSecond(5);
		assertEquals(false, isDue.invoke(SchedulerService.INSTANCE, job, earlier, earlier.plusSeconds(50)));
	}
}
