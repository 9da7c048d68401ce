package com.raldefen.realfire.internal.connection.model;

import com.raldefen.realfire.internal.deployments.model.DeploymentStatus;

import java.io.File;

import org.apache.commons.io.FileUtils;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Outcome of a metadata retrieve: status, messages and the folder the files were unpacked to.
 */
@Accessors(chain = true)
@Getter
@Setter
public class RetrieveResult {

	private boolean success;
	private DeploymentStatus status;
	private String message;
	private String details;
	private String errorStatusCode;
	private int componentsRetrieved;
	private File retrieveDir;

	/**
	 * Deletes the unpacked files.
	 */
	public void cleanup() {
		if (retrieveDir != null) {
			FileUtils.deleteQuietly(retrieveDir);
		}
	}
}
