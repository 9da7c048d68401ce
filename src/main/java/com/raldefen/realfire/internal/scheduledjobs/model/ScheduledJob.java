/*
 * Holds one scheduled job: its identity, whether it is active, its schedule (either a one-time
 * instant or a cron expression with a readable description), the next and last run times, and its
 * ordered list of tasks. Every setter returns this, so a job can be built in one chained
 * expression. Equality and hashing use only the id, so two jobs with the same id count as the same
 * job in sets and maps even if every other field differs. deepClone copies the whole graph through
 * the JSON mapper and then gives the copy its own identity.
 */
package com.raldefen.realfire.internal.scheduledjobs.model;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.DeepCloneable;
import com.raldefen.dataloader.common.model.RunStatus;
import com.raldefen.realfire.internal.ui.Utils;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

public class ScheduledJob implements DeepCloneable<ScheduledJob> {
    /**
     * A fresh id is built by Utils.appendTimestamp from this prefix for every new instance; it is
     * the only field that equals and hashCode read.
     */
    private String id = Utils.appendTimestamp("scheduled-job-");
    private String name;

    private boolean active = true;
    /**
     * New jobs default to a cron schedule and to active, so a job counts as active until
     * setActive(false) is called.
     */
    private ScheduleType scheduleType = ScheduleType.cron;

    private ZonedDateTime oneTimeAt;

    private String cron;

    private String cronDescription;
    private ZonedDateTime nextRunAt;

    private ZonedDateTime createdAt;

    /**
     * Starts as an empty, non-null list so callers can add tasks straight away.
     */
    private List<ScheduledTask> tasks = new ArrayList<>();

    private ZonedDateTime lastRunTime;
    private RunStatus lastRunStatus;

    public ZonedDateTime getCreatedAt() {
        return createdAt;
    }

    public ScheduledJob setCreatedAt(ZonedDateTime createdAt) {
        this.createdAt = createdAt;
        return this;
    }

    public String getName() {
        return name;
    }

    public ScheduledJob setName(String name) {
        this.name = name;
        return this;
    }

    public boolean isActive() {
        return active;
    }

    public ScheduledJob setActive(boolean active) {
        this.active = active;
        return this;
    }

    public ZonedDateTime getNextRunAt() {
        return nextRunAt;
    }

    public ScheduledJob setNextRunAt(ZonedDateTime nextRunAt) {
        this.nextRunAt = nextRunAt;
        return this;
    }

    public List<ScheduledTask> getTasks() {
        return tasks;
    }

    /**
     * Keeps the caller's list object itself, so later changes the caller makes to that list are
     * seen by this job.
     */
    public ScheduledJob setTasks(List<ScheduledTask> tasks) {
        this.tasks = tasks;
        return this;
    }

    public ScheduleType getScheduleType() {
        return scheduleType;
    }

    public ScheduledJob setScheduleType(ScheduleType type) {
        this.scheduleType = type;
        return this;
    }

    public ZonedDateTime getOneTimeAt() {
        return oneTimeAt;
    }

    public ScheduledJob setOneTimeAt(ZonedDateTime oneTimeAt) {
        this.oneTimeAt = oneTimeAt;
        return this;
    }

    public String getCron() {
        return cron;
    }

    public ScheduledJob setCron(String cron) {
        this.cron = cron;
        return this;
    }

    public String getId() {
        return id;
    }

    /**
     * Changing the id also changes equals and hashCode, so a job should not be re-keyed while it
     * sits in a hash-based collection.
     */
    public ScheduledJob setId(String id) {
        this.id = id;
        return this;
    }

    @Override
    public ScheduledJob deepClone() {
        // The copy comes from a JSON round trip of this job, so only what the mapper writes and
        // reads is carried over.
        ScheduledJob clone = JsonMapper.INSTANCE.deepClone(this);
        // The clone needs its own id: with the copied id it would be equal to the original and
        // would replace it in any set or map.
        clone.id = Utils.appendTimestamp("scheduled-job-");
        // The suffix lets a user tell the copy from the source in lists, e.g. "Nightly load"
        // becomes "Nightly load Copy".
        clone.setName(clone.getName() + " Copy");
        return clone;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hash is 31 + id.hashCode(), or 31 when id is null, which matches equals because both
        // depend on id alone.
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ScheduledJob other = (ScheduledJob) obj;
        // Two jobs with null ids are equal; a null id never equals a non-null one.
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Tasks, cron description and last-run fields are left out of this text.
        return "ScheduledJob [id=" + id + ", name=" + name + ", active=" + active + ", type=" + scheduleType
                + ", oneTimeAt=" + oneTimeAt + ", cron=" + cron + ", nextRunAt=" + nextRunAt + ", createdAt="
                + createdAt + "]";
    }

    public String getCronDescription() {
        return cronDescription;
    }

    public ScheduledJob setCronDescription(String cronDescription) {
        this.cronDescription = cronDescription;
        return this;
    }

    public ZonedDateTime getLastRunTime() {
        return lastRunTime;
    }

    public ScheduledJob setLastRunTime(ZonedDateTime lastRun) {
        this.lastRunTime = lastRun;
        return this;
    }

    public RunStatus getLastRunStatus() {
        return lastRunStatus;
    }

    public ScheduledJob setLastRunStatus(RunStatus lastRunStatus) {
        this.lastRunStatus = lastRunStatus;
        return this;
    }
}
