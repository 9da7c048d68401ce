package com.raldefen.realfire.internal.deployments.model;

import com.raldefen.common.core.json.JsonSerializable;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Which components the metadata picker lists: org local ones, packaged ones (all packages when
 * includePackages is empty).
 */
@Getter
@Setter
public class MetadataComponentsOptions implements JsonSerializable {
	private boolean includeOrgLocal = true;
	private boolean includePackaged;
	private List<String> includePackages = new ArrayList<>();
}
