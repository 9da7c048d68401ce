package com.raldefen.realfire.internal.connection.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * REST /search answer: the found records of all types in "searchRecords".
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class SoslResponse {

	private List<Map<String, Object>> searchRecords = new ArrayList<>();
}
