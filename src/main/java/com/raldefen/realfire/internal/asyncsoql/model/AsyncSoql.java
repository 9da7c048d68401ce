package com.raldefen.realfire.internal.asyncsoql.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * An Async SOQL job as the REST resource /async-queries takes and returns it.
 */
@Getter
@Setter
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AsyncSoql {
	private String jobId;
	private String status;
	private String message;
	private String query;
	private String operation;
	private String targetObject;
	private String targetExternalIdField;
	private Map<String, String> targetFieldMap;
	private Map<String, String> targetValueMap;
}
