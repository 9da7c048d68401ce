package com.raldefen.realfire.internal.debuglogs.model;

import com.raldefen.common.core.json.JsonSerializable;

import lombok.Getter;
import lombok.Setter;

/**
 * Event types to show and to hide, each a comma list of parts of type names.
 */
@Getter
@Setter
public class DebugLogEntriesFilter implements JsonSerializable {
	private String includeTypes;
	private String excludeTypes;
}
