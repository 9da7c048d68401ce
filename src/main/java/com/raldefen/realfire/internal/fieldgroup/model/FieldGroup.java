package com.raldefen.realfire.internal.fieldgroup.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A named set of fields to query. Its fields are names or wildcards ("*__c"), matched ignoring
 * case; an objectName limits the group to that object.
 */
@Getter
@Setter
@NoArgsConstructor
public class FieldGroup {
	private String name;
	private String objectName;
	private List<String> fields = new ArrayList<>();

	public FieldGroup(String name, String... fields) {
		this.name = name;
		this.fields = new ArrayList<>(Arrays.asList(fields));
	}

	public boolean isMatches(String fieldName) {
		return fields.stream().anyMatch(f -> FilenameUtils.wildcardMatch(fieldName, f, IOCase.INSENSITIVE));
	}
}
