package com.raldefen.realfire.internal.metadatadb;

import com.raldefen.realfire.internal.ui.Utils;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * What the rest of the program asks of the metadata db: to be marked stale when the cached
 * connections, objects or metadata change, so that it is loaded again on its next use, or to be
 * recreated now.
 */
public class MetadataDbManager {

	public static final MetadataDbManager INSTANCE = new MetadataDbManager();

	private MetadataDbManager() {
	}

	public void refresh() {
		MetadataDbInitializer.instance.invalidate();
	}

	public void recreate() {
		Utils.runWithProgress("Recreating Metadata DB...", IProgressMonitor.UNKNOWN,
				monitor -> MetadataDbInitializer.instance.initialize(true, monitor));
	}
}
