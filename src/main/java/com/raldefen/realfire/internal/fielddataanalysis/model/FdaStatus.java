package com.raldefen.realfire.internal.fielddataanalysis.model;

import org.apache.commons.lang3.StringUtils;

/** States of a field data analysis run. */
public enum FdaStatus {
	analyzing, completed, completed_with_errors, canceled, aborted, error;

	/** The name in words, e.g. "Completed with errors". */
	public String getUILabel() {
		return StringUtils.capitalize(name().replace('_', ' '));
	}
}
