/*
 * Coverage of one class: total and uncovered line counts, SOQL and DML code locations in lists
 * that start empty, and a warning message.
 */
package com.raldefen.realfire.internal.deployments.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DeployResultCoverage {
	private String id;
	private String namespace;
	private String name;
	private int locationsTotalCount;
	private int locationsNotCoveredCount;
	private List<CodeLocation> soqls = new ArrayList<>();
	private List<CodeLocation> dmls = new ArrayList<>();
	private String message;
}
