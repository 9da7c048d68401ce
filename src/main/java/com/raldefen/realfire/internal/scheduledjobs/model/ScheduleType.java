package com.raldefen.realfire.internal.scheduledjobs.model;

/**
 * Whether a scheduled job runs by a cron expression or once at a given time.
 */
public enum ScheduleType {
    cron, one_time
}
