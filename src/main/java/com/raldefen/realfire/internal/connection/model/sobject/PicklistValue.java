package com.raldefen.realfire.internal.connection.model.sobject;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * One picklist entry of a field describe, with its 1-based position and, for dependent picklists,
 * the controlling values it is valid for.
 */
@Accessors(chain = true)
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class PicklistValue {

	private String label;
	private String value;
	private boolean active;
	private boolean defaultValue;
	private String validFor;
	private int order;
	private List<String> controlledValues = new ArrayList<>();
}
