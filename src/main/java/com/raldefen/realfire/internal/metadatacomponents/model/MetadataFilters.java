/*
 * JSON-serializable filter settings for the metadata explorer. The defaults show twelve common
 * metadata types and org-local components only, with no namespaced components, no listed
 * namespaces and no -meta.xml files.
 */
package com.raldefen.realfire.internal.metadatacomponents.model;

import static com.raldefen.common.sfdc.model.MetadataType.*;

import com.raldefen.common.core.json.JsonSerializable;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.MetadataType;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Which metadata the explorer shows: the types, org-local and namespaced components, the listed
 * namespaces, and -meta.xml files.
 */
@Getter
@Setter
public class MetadataFilters implements JsonSerializable {
	private List<MetadataType> metadataTypes = Dtils.listOf(ApexClass, ApexTrigger, ApexPage, ApexComponent,
			AuraDefinitionBundle, LightningComponentBundle, CustomObject, Flow, Layout, StaticResource, PermissionSet,
			Profile);
	private boolean showOrgLocal = true;
	private boolean showNamespaced;
	private List<String> namespaces = new ArrayList<>();
	private boolean showMetaXmls;
}
