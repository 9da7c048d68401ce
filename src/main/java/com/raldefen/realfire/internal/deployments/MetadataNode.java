/*
 * A tree entry for the metadata picker that holds a display label, an optional metadata type, an
 * optional folder name, child entries, a compare status and a loading flag. Setters return the
 * node so calls can be chained. Identity rests only on a per-instance key.
 */
package com.raldefen.realfire.internal.deployments;

import com.raldefen.common.core.model.ChildrenProvider;
import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.common.sfdc.model.DiffStatus;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.ArrayList;
import java.util.List;

public class MetadataNode implements ChildrenProvider<MetadataNode>, UILabelProvider {
    /**
     * Set once at construction and the only input to equals and hashCode. Two nodes with the same
     * label and type are still unequal unless they are the same instance.
     */
    private String key = Utils.newUuid();
    private String label;
    private MetadataType type;
    private String folder;
    private List<MetadataNode> children = new ArrayList<MetadataNode>();
    private DiffStatus diffStatus;
    private boolean loading;

    public MetadataNode(String label) {
        this.label = label;
    }

    public String getFolder() {
        return folder;
    }

    public MetadataNode setFolder(String folder) {
        this.folder = folder;
        return this;
    }

    public String getLabel() {
        return label;
    }

    public MetadataType getType() {
        return type;
    }

    public MetadataNode setType(MetadataType type) {
        this.type = type;
        return this;
    }

    public void addChild(MetadataNode typeNode) {
        this.children.add(typeNode);
    }

    @Override
    public List<MetadataNode> getChildren() {
        return children;
    }

    /**
     * Replaces the list reference rather than its contents. This is how a "Loading..." placeholder
     * is swapped for loaded folders.
     */
    public MetadataNode setChildren(List<MetadataNode> children) {
        this.children = children;
        return this;
    }

    @Override
    public String getUILabel() {
        return this.label;
    }

    /**
     * Works out to 31 + key.hashCode(), or 31 when key is null.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((key == null) ? 0 : key.hashCode());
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
        MetadataNode other = (MetadataNode) obj;
        if (key == null) {
            if (other.key != null)
                return false;
        } else if (!key.equals(other.key))
            return false;
        return true;
    }

    /**
     * Nodes built only from a label have no type, so this returns the label for them.
     */
    public String getTypeName() {
        return type == null ? this.label : this.type.name();
    }

    public DiffStatus getDiffStatus() {
        return diffStatus;
    }

    public MetadataNode setDiffStatus(DiffStatus diffStatus) {
        this.diffStatus = diffStatus;
        return this;
    }

    public boolean isLoading() {
        return loading;
    }

    public MetadataNode setLoading(boolean loading) {
        this.loading = loading;
        return this;
    }

    public boolean hasFolder() {
        if (folder != null) {
            return true;
        }
        return false;
    }

    /**
     * True for a foldered type node with no folder chosen yet, such as a type-level node whose
     * folders are still to be listed. Folder nodes created with a folder name return false.
     */
    public boolean needsFolderLoad() {
        if (type != null && type.isFolderedType() && folder == null) {
            return true;
        }
        return false;
    }

}
