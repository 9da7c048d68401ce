package com.raldefen.realfire.internal.connection.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Record count of one sobject, as in REST /limits/recordCount.
 */
@Accessors(chain = true)
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class SobjectRecordCount {

	private String name;
	private long count;
}
