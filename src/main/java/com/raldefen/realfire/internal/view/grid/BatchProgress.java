package com.raldefen.realfire.internal.view.grid;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Progress of a multi-batch fetch: the batch being fetched, how many were asked for, and the
 * cancel flag the progress bar sets.
 */
class BatchProgress {
	int totalBatches;
	int batchIndex;
	final AtomicBoolean cancelled = new AtomicBoolean();
}
