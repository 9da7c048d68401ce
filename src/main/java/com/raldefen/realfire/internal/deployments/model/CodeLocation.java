/*
 * A line and column in code, with an execution count and a time.
 */
package com.raldefen.realfire.internal.deployments.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CodeLocation {
	private int line;
	private int column;
	private int executions;
	private double time;
}
