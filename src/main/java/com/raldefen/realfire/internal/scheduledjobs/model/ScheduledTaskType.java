package com.raldefen.realfire.internal.scheduledjobs.model;

/**
 * What a scheduled task runs.
 */
public enum ScheduledTaskType {
    dataload
}
