package com.raldefen.realfire.internal.connection.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

/**
 * REST .../listviews/{id}/describe; only the SOQL of the view is kept.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class ListViewDescribeResponse {

	private String query;
}
