package com.raldefen.realfire.internal.deployments.model;

/**
 * A group of deployments, named after Deployment's group.
 */
public class DeploymentFolder extends DeploymentBase {
}
