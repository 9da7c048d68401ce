/*
 * Outcome of deploying one component: success and change flags, and for a failure the problem
 * text, its type, line and column.
 */
package com.raldefen.realfire.internal.deployments.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DeployResultComponent {
	private String id;
	private String componentType;
	private String fullName;
	private String fileName;
	private boolean success;
	private boolean changed;
	private boolean created;
	private boolean deleted;
	private int lineNumber;
	private int columnNumber;
	private String problem;
	private String problemType;
}
