package com.raldefen.realfire.internal.deployments.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A row of the deployments table: a deployment or a group of them.
 */
@Getter
@Setter
@Accessors(chain = true)
public abstract class DeploymentBase {
	private String id;
	private String name;
}
