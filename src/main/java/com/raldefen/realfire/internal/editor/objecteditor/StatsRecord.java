package com.raldefen.realfire.internal.editor.objecteditor;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The figures of one data analysis run of a field: how many records were read, how many had a
 * value, the value range and the distinct values seen.
 */
@Getter
@Setter
@Accessors(chain = true)
public class StatsRecord {
	private String profileName;
	private ZonedDateTime analyzedAt;
	private Integer recordsProcessed;
	private Integer populatedCount;
	private Integer minLength;
	private Integer maxLength;
	private Double minValue;
	private Double maxValue;
	private ZonedDateTime earliestValue;
	private ZonedDateTime latestValue;
	private ZonedDateTime firstCreated;
	private ZonedDateTime lastModified;
	private List<Object> values = new ArrayList<>();
}
