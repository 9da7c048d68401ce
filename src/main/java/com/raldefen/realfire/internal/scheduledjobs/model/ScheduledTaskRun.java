/*
 * A mutable record with chained setters, each returning this, so one task's result can be built in
 * a single expression. The status starts as created until a setter changes it, and the task id and
 * details start null.
 */
package com.raldefen.realfire.internal.scheduledjobs.model;

import com.raldefen.dataloader.common.model.RunStatus;

/**
 * Outcome of one task within a scheduled run.
 */
public class ScheduledTaskRun {
    private String taskId;

    private RunStatus status = RunStatus.created;

    private String details;

    public String getTaskId() {
        return taskId;
    }

    public ScheduledTaskRun setTaskId(String taskId) {
        this.taskId = taskId;
        return this;
    }

    public RunStatus getStatus() {
        return status;
    }

    public ScheduledTaskRun setStatus(RunStatus status) {
        this.status = status;
        return this;
    }

    public String getDetails() {
        return details;
    }

    public ScheduledTaskRun setDetails(String details) {
        this.details = details;
        return this;
    }
}
