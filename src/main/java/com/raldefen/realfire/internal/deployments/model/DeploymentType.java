/*
 * Whether a deployment deploys or retrieves; Deployment starts as deploy.
 */
package com.raldefen.realfire.internal.deployments.model;

public enum DeploymentType {
	deploy, retrieve;

	public boolean isDeploy() {
		return this == deploy;
	}

	public boolean isRetrieve() {
		return this == retrieve;
	}
}
