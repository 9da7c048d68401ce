/*
 * Plain counters for an object's fields, relationships and record types, with Lombok chained
 * accessors; every count starts at zero.
 */
package com.raldefen.realfire.ui.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Counts worked out from an object's details.
 */
@Accessors(chain = true)
@Getter
@Setter
public class SobjectStats {

	private int totalFields;
	private int standardFields;
	private int customFields;
	private int parentRels;
	private int childRels;
	private int recordTypes;
}
