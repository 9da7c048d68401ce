package com.raldefen.realfire.internal.view.soqlresult;

/**
 * An open fetch of query results, closed when a new query replaces it or the view is disposed.
 */
public interface ResultsHandle extends AutoCloseable {

	@Override
	void close();
}
