package com.raldefen.realfire.internal.view.soqlresult;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Progress of a multi-batch fetch: the batch being fetched, how many were asked for, and the
 * cancel flag the progress bar sets.
 */
class BatchState {
	int totalBatches;
	int currentBatch;
	final AtomicBoolean cancelled = new AtomicBoolean();
}
