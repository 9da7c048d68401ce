package com.raldefen.realfire.ui.model;

/**
 * Something whose details are fetched from the org; it is marked while a fetch runs.
 */
public abstract class RemoteDetailsObject {

	private volatile boolean retrievingDetails;

	public abstract boolean isDetailsAvailable();

	public boolean isRetrievingDetails() {
		return retrievingDetails;
	}

	public void startDetailsRetrieval() {
		retrievingDetails = true;
	}

	public void endDetailsRetrieval() {
		retrievingDetails = false;
	}
}
