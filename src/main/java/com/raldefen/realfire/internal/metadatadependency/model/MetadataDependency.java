package com.raldefen.realfire.internal.metadatadependency.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Getter;
import lombok.Setter;

/**
 * One MetadataComponentDependency row seen from a component: the component and the one it
 * references ("References") or is referenced by ("Referenced By").
 */
@Getter
@Setter
public class MetadataDependency {
    private String id;
    private String name;
    private String type;
    private String dependnecyType;
    private String refId;
    private String refName;
    private String refType;
    private String refNamespace;

    @JsonIgnore
    public boolean isReferences() {
        return "References".equals(dependnecyType);
    }

    @JsonIgnore
    public boolean isReferencedBy() {
        return "Referenced By".equals(dependnecyType);
    }
}
