// Stand-in for the maker's data-loader library (com.raldefen.dataloader), written from its callers in this project.
package com.raldefen.dataloader.common.model;

import org.apache.commons.lang3.StringUtils;

/** Status of a data-load run, or of one step of it. */
public enum RunStatus {
	created, processing, completed, completed_with_errors, success, skipped, error, cancelled;

	public boolean isFinished() {
		return this != created && this != processing;
	}

	public boolean isErrored() {
		return this == error;
	}

	public boolean isSkipped() {
		return this == skipped;
	}

	public String getLabel() {
		return StringUtils.capitalize(name().replace('_', ' '));
	}
}
