/*
 * Records one execution of a scheduled job: start and end time, a status that starts at
 * RunStatus.created, free-text details, and one ScheduledTaskRun per task that was run. The job it
 * belongs to is held in a transient field, so Java serialization leaves it out. Setters return
 * this for chaining, and add appends task runs one at a time.
 */
package com.raldefen.realfire.internal.scheduledjobs.model;

import com.raldefen.dataloader.common.model.RunStatus;
import com.raldefen.realfire.internal.ui.Utils;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

public class ScheduledRun {
    /**
     * Each new run gets an id made by Utils.appendTimestamp from this prefix.
     */
    private String id = Utils.appendTimestamp("scheduled-run-");

    private ZonedDateTime startTime;

    private ZonedDateTime endTime;

    /**
     * A run is created in the created state; callers move it on through setStatus.
     */
    private RunStatus status = RunStatus.created;

    private List<ScheduledTaskRun> taskRuns = new ArrayList<>();

    private transient ScheduledJob job;

    private String details;

    public ZonedDateTime getStartTime() {
        return startTime;
    }

    public ScheduledRun setStartTime(ZonedDateTime startedAt) {
        this.startTime = startedAt;
        return this;
    }

    public ZonedDateTime getEndTime() {
        return endTime;
    }

    public ScheduledRun setEndTime(ZonedDateTime completedAt) {
        this.endTime = completedAt;
        return this;
    }

    public RunStatus getStatus() {
        return status;
    }

    public ScheduledRun setStatus(RunStatus status) {
        this.status = status;
        return this;
    }

    public ScheduledJob getJob() {
        return job;
    }

    public ScheduledRun setJob(ScheduledJob job) {
        this.job = job;
        return this;
    }

    public List<ScheduledTaskRun> getTaskRuns() {
        return taskRuns;
    }

    /**
     * Replaces the list reference itself; later calls to add then append to the list passed in
     * here.
     */
    public ScheduledRun setTaskRuns(List<ScheduledTaskRun> taskRuns) {
        this.taskRuns = taskRuns;
        return this;
    }

    /**
     * Appends to whichever list is held at the time, so task runs keep the order in which they
     * were added.
     */
    public void add(ScheduledTaskRun tr) {
        this.taskRuns.add(tr);
    }

    public String getId() {
        return id;
    }

    public ScheduledRun setId(String id) {
        this.id = id;
        return this;
    }

    public String getDetails() {
        return details;
    }
    public ScheduledRun setDetails(String details) {
        this.details = details;
        return this;
    }
}
