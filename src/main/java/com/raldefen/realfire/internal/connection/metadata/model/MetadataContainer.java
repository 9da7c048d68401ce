/*
 * A mutable tree node that groups metadata resources under a file-name path for one Salesforce
 * connection. Each node holds child containers and leaf MetadataResource components. The parent
 * link is set separately from add, so callers must wire both sides themselves.
 * calculateCumulativeCount fills the cached descendant count that getCumulativeChildrenCount
 * returns. Ordering, equality and hashing depend only on fullFileName, and the node exposes its
 * connection as a ConnectionProvider.
 */
package com.raldefen.realfire.internal.connection.metadata.model;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.ui.editor.ConnectionProvider;

import java.util.ArrayList;
import java.util.List;

public class MetadataContainer implements ConnectionProvider, Comparable<MetadataContainer> {
    private boolean rootFolder;
    private boolean folder;
    private String fileName;
    private String fullFileName;
    /**
     * Starts empty. setChildren replaces this with the caller's list, and getChildren returns the
     * live list, so outside changes appear here.
     */
    private List<MetadataContainer> children = new ArrayList<>();
    private MetadataContainer parent;
    private List<MetadataResource> components = new ArrayList<>();
    /**
     * Cached count of all descendant containers. It stays 0 until calculateCumulativeCount runs,
     * does not follow later changes to children, and can be overwritten through the setter.
     */
    private int cumulativeChildrenCount = 0;
    private SalesforceConnection conn;

    public boolean isRootFolder() {
        return rootFolder;
    }

    public MetadataContainer setRootFolder(boolean rootFolder) {
        this.rootFolder = rootFolder;
        return this;
    }

    public boolean isFolder() {
        return folder;
    }

    public MetadataContainer setFolder(boolean folder) {
        this.folder = folder;
        return this;
    }

    public String getFileName() {
        return fileName;
    }

    public MetadataContainer setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public List<MetadataContainer> getChildren() {
        return children;
    }

    public MetadataContainer setChildren(List<MetadataContainer> children) {
        this.children = children;
        return this;
    }

    public MetadataContainer getParent() {
        return parent;
    }

    public MetadataContainer setParent(MetadataContainer parent) {
        this.parent = parent;
        return this;
    }

    public List<MetadataResource> getComponents() {
        return components;
    }

    public MetadataContainer setComponents(List<MetadataResource> components) {
        this.components = components;
        return this;
    }

    public String getFullFileName() {
        return fullFileName;
    }

    public MetadataContainer setFullFileName(String fullFileName) {
        this.fullFileName = fullFileName;
        return this;
    }

    /**
     * Appends only to this node's children; the child's parent is left unchanged.
     */
    public MetadataContainer add(MetadataContainer cont) {
        this.children.add(cont);
        return this;
    }

    public MetadataContainer add(MetadataResource comp) {
        this.components.add(comp);
        return this;
    }

    @Override
    public int compareTo(MetadataContainer o) {
        // Order depends only on the full file name, which is the same key equals and hashCode use.
        return TypeUtils.compare(getFullFileName(), o.getFullFileName());
    }

    public int getCumulativeChildrenCount() {
        return cumulativeChildrenCount;
    }

    public MetadataContainer setCumulativeChildrenCount(int cumulativeChildrenCount) {
        this.cumulativeChildrenCount = cumulativeChildrenCount;
        return this;
    }

    /**
     * Counts every descendant container: the direct children plus each child's own recursive
     * total, with components not counted. For a root with two children, one of which has three
     * leaf children, that child stores 3 and the root stores 2 + 0 + 3 = 5. Every visited node has
     * its stored value refreshed.
     */
    public int calculateCumulativeCount() {
        this.cumulativeChildrenCount = children.size();

        for (MetadataContainer child : children) {
            this.cumulativeChildrenCount += child.calculateCumulativeCount();
        }

        return this.cumulativeChildrenCount;
    }

    public SalesforceConnection getConn() {
        return conn;
    }

    public MetadataContainer setConn(SalesforceConnection conn) {
        this.conn = conn;
        return this;
    }

    @Override
    public SalesforceConnection getConnection() {
        return conn;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((fullFileName == null) ? 0 : fullFileName.hashCode());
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
        MetadataContainer other = (MetadataContainer) obj;
        if (fullFileName == null) {
            if (other.fullFileName != null)
                return false;
        } else if (!fullFileName.equals(other.fullFileName))
            return false;
        return true;
    }
}
