/*
 * Describes one task within a scheduled job: its name, whether it is active, its type (dataload by
 * default), free-text details and its position within the job. The owning job is a transient
 * back-reference, so Java serialization leaves it out. Setters return this for chaining, and
 * equals and hashCode depend on the id alone, as in ScheduledJob. deepClone makes a JSON copy and
 * gives it a new id but keeps the name.
 */
package com.raldefen.realfire.internal.scheduledjobs.model;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.DeepCloneable;
import com.raldefen.realfire.internal.ui.Utils;

public class ScheduledTask implements DeepCloneable<ScheduledTask> {
    /**
     * Each new task gets its own id made by Utils.appendTimestamp from this prefix.
     */
    private String id = Utils.appendTimestamp("scheduled-task-");
    private String name;
    private boolean active = true;
    private ScheduledTaskType type = ScheduledTaskType.dataload;

    private String details;

    // store the task order
    private int order;

    private transient ScheduledJob job;

    public ScheduledTaskType getType() {
        return type;
    }

    public ScheduledTask setType(ScheduledTaskType type) {
        this.type = type;
        return this;
    }

    public String getDetails() {
        return details;
    }

    public ScheduledTask setDetails(String details) {
        this.details = details;
        return this;
    }

    public boolean isActive() {
        return active;
    }

    public ScheduledTask setActive(boolean active) {
        this.active = active;
        return this;
    }

    public String getName() {
        return name;
    }

    public ScheduledTask setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public ScheduledTask deepClone() {
        // Unlike ScheduledJob, the copy keeps the original name unchanged; only the id is
        // replaced.
        ScheduledTask clone = JsonMapper.INSTANCE.deepClone(this);
        // A new id keeps the copy from being equal to the source task, because equals compares ids
        // only.
        clone.id = Utils.appendTimestamp("scheduled-task-");
        return clone;
    }

    public String getId() {
        return id;
    }

    public ScheduledTask setId(String id) {
        this.id = id;
        return this;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hash is 31 + id.hashCode(), or 31 for a null id, which stays consistent with equals.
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
        ScheduledTask other = (ScheduledTask) obj;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "ScheduledTask [id=" + id + ", name=" + name + ", active=" + active + ", type=" + type + "]";
    }

    public ScheduledJob getJob() {
        return job;
    }

    public ScheduledTask setJob(ScheduledJob sc) {
        this.job = sc;
        return this;
    }

    public int getOrder() {
        return order;
    }

    public ScheduledTask setOrder(int order) {
        this.order = order;
        return this;
    }
}
