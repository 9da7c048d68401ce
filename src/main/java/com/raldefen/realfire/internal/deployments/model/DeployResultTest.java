/*
 * Result of one test method: success, run time, the See All Data flag, and a failure message with
 * its stack trace.
 */
package com.raldefen.realfire.internal.deployments.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DeployResultTest {
	private String id;
	private String namespace;
	private String className;
	private String method;
	private boolean success;
	private boolean seeAllData;
	private double time;
	private String message;
	private String stacktrace;
}
