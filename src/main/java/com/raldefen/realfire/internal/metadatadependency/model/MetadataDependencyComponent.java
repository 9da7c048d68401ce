/*
 * Bean for one metadata component: its identity, namespace and dependency rows in both directions.
 * Lombok generates the accessors, and the list starts empty.
 */
package com.raldefen.realfire.internal.metadatadependency.model;

import com.raldefen.common.sfdc.model.MetadataType;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A metadata component with its dependencies in both directions.
 */
@Getter
@Setter
public class MetadataDependencyComponent {
    private String id;
    private String name;
    private MetadataType type;
    private String namespace;
    private List<MetadataDependency> dependencies = new ArrayList<>();
}
