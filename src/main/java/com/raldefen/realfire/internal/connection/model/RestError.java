package com.raldefen.realfire.internal.connection.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * One entry of a REST error body: [{"message": ..., "errorCode": ..., "fields": [...]}].
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class RestError {

	private String message;
	private String errorCode;
	private List<String> fields;
}
