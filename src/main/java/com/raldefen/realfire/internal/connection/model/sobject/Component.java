/*
 * Describes a Salesforce component record: its id, name and namespace, who created and last
 * modified it and when, and the connection it came from. Lombok generates chained getters and
 * setters for every field without an explicit accessor.
 */
package com.raldefen.realfire.internal.connection.model.sobject;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.ui.editor.ConnectionProvider;

import java.time.ZonedDateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(chain = true)
@Getter
@Setter
public class Component implements ConnectionProvider {

    private String id;
    private String name;
    private String namespace;

    private String createdById;
    private String createdByName;
    private ZonedDateTime createdDate;
    private String lastModifiedById;
    private String lastModifiedByName;
    private ZonedDateTime lastModifiedDate;
    /**
     * The live connection is transient and stays out of serialized form, while connectionId is a
     * plain field that is serialized.
     */
    private transient SalesforceConnection connection;
    private String connectionId;

    @Override
    public SalesforceConnection getConnection() {
        return connection;
    }

    public Component setConnection(SalesforceConnection connection) {
        this.connection = connection;
        return this;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public Component setConnectionId(String connId) {
        this.connectionId = connId;
        return this;
    }
}
