// Stand-in for the maker's data-loader library (com.raldefen.dataloader), written from its callers in this project.
package com.raldefen.dataloader.common.model;

/** Record counts of a step as reported by the dataloader; a negative count is not known yet. */
public class ProcessingStats {

	private int total = -1;
	private int done = -1;
	private int success = -1;
	private int errors = -1;
	private int skipped = -1;

	public int getTotal() {
		return total;
	}

	public int getDone() {
		return done;
	}

	public int getSuccess() {
		return success;
	}

	public int getErrors() {
		return errors;
	}

	public int getSkipped() {
		return skipped;
	}

	/** Sets all counts at once. */
	public void set(int total, int done, int success, int errors, int skipped) {
		this.total = total;
		this.done = done;
		this.success = success;
		this.errors = errors;
		this.skipped = skipped;
	}
}
