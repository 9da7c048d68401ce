/*
 * Names the kinds of run with their display labels; DeploymentRun reads the label for its action
 * column and isValidate for its status text.
 */
package com.raldefen.realfire.internal.deployments.model;

public enum DeploymentRunOperation {
	/**
	 * Constant names are lowercase, so name() gives "quickdeploy" while getLabel gives "Quick
	 * Deploy".
	 */
	retrieve("Retrieve"), validate("Validate"), deploy("Deploy"), quickdeploy("Quick Deploy"), freeze("Freeze");

	private final String label;

	DeploymentRunOperation(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public boolean isRetrieve() {
		return this == retrieve;
	}

	public boolean isValidate() {
		return this == validate;
	}

	public boolean isDeploy() {
		return this == deploy;
	}

	public boolean isQuickDeploy() {
		return this == quickdeploy;
	}

	public boolean isFreeze() {
		return this == freeze;
	}
}
