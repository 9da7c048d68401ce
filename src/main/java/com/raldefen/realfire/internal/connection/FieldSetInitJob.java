/*
 * Background job that builds a sorted list of every field path reachable from one object: its own
 * field names plus dotted paths through relationship fields, down to maxDepth levels. run walks
 * the object's fields and starts addFieldPaths for each reference that has a relationship name.
 * addFieldPaths loads each parent object's details through the connection's cache and recurses
 * into further references that pass isTraversableReference. A set collects the paths, so a path
 * reached twice appears once. The result is sorted case-insensitively and handed to the callback
 * only if the monitor was not cancelled.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class FieldSetInitJob extends Job {

    private final SobjectDetails sobject;
    private List<String> fieldNames;
    private Consumer<List<String>> callback;
    private final SalesforceConnection connection;
    /**
     * Zero yields only the object's own field names; each extra level adds one more relationship
     * hop.
     */
    private int maxDepth;

    public FieldSetInitJob(SalesforceConnection connection, SobjectDetails sobject, int maxDepth,
            Consumer<List<String>> callback) {
        super("Initializing parent fields...");
        this.connection = connection;
        this.sobject = sobject;
        this.callback = callback;
        this.maxDepth = maxDepth;
    }

    public IStatus run(IProgressMonitor monitor) {
        Set<String> fieldNames = new HashSet<>();
        sobject.getFields().forEach(f -> {
            fieldNames.add(f.getName());

            // At the top level any reference with a relationship name is followed, including User,
            // CreatedBy and similar links; isTraversableReference filters only deeper levels. Only
            // the first referenceTo entry is used as the parent object.
            if (maxDepth > 0 && f.isReference() && Dtils.isNotBlank(f.getRelationshipName())) {
                addFieldPaths(fieldNames, 1, f.getRelationshipName(), f.getReferenceTo().get(0), monitor);
            }
        });

        this.fieldNames = new ArrayList<>(fieldNames);
        // Sorting ignores case, so "account.Name" sorts before "Id".
        this.fieldNames.sort((a, b) -> a.compareToIgnoreCase(b));

        // A cancelled job still returns OK but never calls the callback, so a partly built list is
        // not delivered.
        if (!monitor.isCanceled()) {
            callback.accept(this.fieldNames);
        }
        return Status.OK_STATUS;
    }

    private void addFieldPaths(Set<String> fields, int currentDepth, String parentPath, String parentObjectName,
            IProgressMonitor monitor) {
        if (monitor.isCanceled())
            return;

        Thread.yield();
        monitor.subTask("Initializing field set for " + sobject.getName() + "." + parentPath + " (" +
                parentObjectName + ")");

        // Repeated parents across branches are fetched through the connection's cached lookup
        // rather than reloaded each time.
        SobjectDetails parentObject = connection.getObjectDetailsCached(parentObjectName, monitor);
        List<SobjectField> parentFields = parentObject.getFields();

        for (SobjectField field: parentFields) {
            if (monitor.isCanceled())
                return;

            // With parentPath "Account.Parent" and field "Name", this adds "Account.Parent.Name".
            fields.add(parentPath + "." + field.getName());
            // With maxDepth 2, a top-level reference is expanded at depth 1, its references at
            // depth 2, and nothing deeper because currentDepth is no longer below maxDepth. The
            // recursion passes the relationship name, not the field name, into the path.
            if (currentDepth < maxDepth && field.isReference() && isTraversableReference(field)) {
                addFieldPaths(fields, (currentDepth + 1), parentPath + "." + field.getRelationshipName(),
                        field.getReferenceTo().get(0), monitor);
            }
        }
    }

    /**
     * A reference is followed only if it does not point to User and has a non-blank relationship
     * name other than LastModifiedBy, CreatedBy or MasterRecord, compared case-insensitively.
     */
    private boolean isTraversableReference(SobjectField f) {
        // User references are not traversed
        if (f.getReferenceTo().get(0).equalsIgnoreCase("User")) {
            return false;
        }

        String rel = f.getRelationshipName();
        if (!Dtils.isBlank(rel)
                && !rel.equalsIgnoreCase("LastModifiedBy")
                && !rel.equalsIgnoreCase("CreatedBy")
                && !rel.equalsIgnoreCase("MasterRecord")) {
            return true;
        }

        return false;
    }
}
