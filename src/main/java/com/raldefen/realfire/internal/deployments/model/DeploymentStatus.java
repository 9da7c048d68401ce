/*
 * Lists the states a run moves through, each with the text shown for it.
 */
package com.raldefen.realfire.internal.deployments.model;

public enum DeploymentStatus {
	created("Created"), pending("Pending"), in_progress("In Progress"), completed("Completed"),
	completed_with_errors("Completed with Errors"), error("Error"), canceling("Canceling"), canceled("Canceled"),
	unknown("Unknown");

	private final String label;

	DeploymentStatus(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * Five states count as finished; created, pending, in_progress and canceling are still
	 * running.
	 */
	public boolean isFinished() {
		return this == completed || this == completed_with_errors || this == error || this == canceled || this == unknown;
	}

	public boolean isCompleted() {
		return this == completed;
	}

	public boolean isError() {
		return this == error;
	}

	public boolean isCanceling() {
		return this == canceling;
	}
}
