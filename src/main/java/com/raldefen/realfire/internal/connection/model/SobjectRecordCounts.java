/*
 * Collects record counts per object and error messages, either filled by Jackson from the
 * recordCount answer or built up through addCount and addError, which both return this for
 * chaining.
 */
package com.raldefen.realfire.internal.connection.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * REST /limits/recordCount ({"sObjects": [{"name", "count"}]}), or counts taken one by one, with
 * the errors met while counting.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class SobjectRecordCounts {

	/**
	 * Lombok would name these accessors getSObjects and setSObjects, which Jackson reads as
	 * sobjects; the hand-written getsObjects and setsObjects keep the JSON name sObjects.
	 */
	@Getter(lombok.AccessLevel.NONE)
	@Setter(lombok.AccessLevel.NONE)
	private List<SobjectRecordCount> sObjects = new ArrayList<>();
	private List<String> errors = new ArrayList<>();

	public List<SobjectRecordCount> getsObjects() {
		return sObjects;
	}

	public void setsObjects(List<SobjectRecordCount> sObjects) {
		this.sObjects = sObjects;
	}

	public SobjectRecordCounts addCount(SobjectRecordCount count) {
		sObjects.add(count);
		return this;
	}

	public SobjectRecordCounts addError(String error) {
		errors.add(error);
		return this;
	}
}
