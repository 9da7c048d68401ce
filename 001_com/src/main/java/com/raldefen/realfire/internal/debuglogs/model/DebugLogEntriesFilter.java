package com.raldefen.realfire.internal.debuglogs.model;

import lombok.Getter;
import lombok.Setter;

/**
 * Event types to show and to hide, each a comma list of parts of type names.
 */
@Getter
@Setter
public class DebugLogEntriesFilter {
	private String includeTypes;
	private String excludeTypes;
}
