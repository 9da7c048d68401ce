package com.raldefen.realfire.internal.connection.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * One list view of an sobject as REST .../listviews lists it. The SOQL is filled in on demand.
 * Views sort by label, ignoring case.
 */
@Accessors(chain = true)
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class ListView implements Comparable<ListView> {

	private String id;
	private String developerName;
	private String label;
	private String sobjectType;
	private String soql;

	@Override
	public int compareTo(ListView o) {
		return String.CASE_INSENSITIVE_ORDER.compare(label == null ? "" : label, o.label == null ? "" : o.label);
	}
}
