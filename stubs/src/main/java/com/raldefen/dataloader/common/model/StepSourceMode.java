// Stand-in for the maker's data-loader library (com.raldefen.dataloader), written from its callers in this project.
package com.raldefen.dataloader.common.model;

/** Whether a step source is read from or written to. */
public enum StepSourceMode {
	input, output;

	public boolean isInput() {
		return this == input;
	}

	public boolean isOutput() {
		return this == output;
	}
}
