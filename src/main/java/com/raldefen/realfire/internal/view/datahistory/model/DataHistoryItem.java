/*
 * Holds one entry of data activity history: the connection, sobject, action, target type and URL,
 * and when it happened. Each setter returns the item itself, so calls can be chained. A new item
 * starts with a fresh id from Utils.newUuid and the current time. Equality and hash code depend on
 * the id alone, so two items with the same id match in sets and maps even if their other fields
 * differ.
 */
package com.raldefen.realfire.internal.view.datahistory.model;

import com.raldefen.realfire.internal.ui.Utils;

import java.time.ZonedDateTime;

public class DataHistoryItem
{
    /**
     * Assigned at construction. If setId replaces it while the item sits in a hashed collection,
     * the item will no longer be found under its old hash.
     */
    private String id = Utils.newUuid();
    private String connection;
    private String sobject;
    private String action;
    private String targetType;
    private String targetUrl;
    /**
     * Defaults to the moment the item is created, in the system default time zone.
     */
    private ZonedDateTime activityDatetime = ZonedDateTime.now();

    public String getId()
    {
        return id;
    }

    public DataHistoryItem setId(String id)
    {
        this.id = id;
        return this;
    }

    public String getConnection()
    {
        return connection;
    }

    public DataHistoryItem setConnection(String connection)
    {
        this.connection = connection;
        return this;
    }

    public String getAction()
    {
        return action;
    }

    public DataHistoryItem setAction(String action)
    {
        this.action = action;
        return this;
    }

    public String getTargetType()
    {
        return targetType;
    }

    public DataHistoryItem setTargetType(String targetType)
    {
        this.targetType = targetType;
        return this;
    }

    public String getTargetUrl()
    {
        return targetUrl;
    }

    public DataHistoryItem setTargetUrl(String target)
    {
        this.targetUrl = target;
        return this;
    }

    public ZonedDateTime getActivityDatetime()
    {
        return activityDatetime;
    }

    public DataHistoryItem setActivityDatetime(ZonedDateTime activityDatetime)
    {
        this.activityDatetime = activityDatetime;
        return this;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Only the id feeds the hash, which keeps it consistent with equals. A null id hashes as
        // 0, so the result is 31.
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires an exact class match, so a subclass instance never equals a plain
        // DataHistoryItem even with the same id.
        if (getClass() != obj.getClass())
            return false;
        DataHistoryItem other = (DataHistoryItem) obj;
        if (id == null)
        {
            if (other.id != null)
                return false;
        }
        else if (!id.equals(other.id))
            return false;
        return true;
    }

    public String getSobject()
    {
        return sobject;
    }

    public DataHistoryItem setSobject(String sobject)
    {
        this.sobject = sobject;
        return this;
    }

    /**
     * The comparison ignores case, so a targetType of "FILE" or "File" counts as a file. A null
     * targetType gives false.
     */
    public boolean isFile()
    {
        return "file".equalsIgnoreCase(targetType);
    }
}
