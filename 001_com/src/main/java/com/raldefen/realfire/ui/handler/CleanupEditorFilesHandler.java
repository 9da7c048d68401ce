package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.ui.AsyncSoqlRunner;

/**
 * Cleans up editor files
 *
 */
public class CleanupEditorFilesHandler extends RfeHandler {

	/**
	 * Removes editor files through AsyncSoqlRunner, without asking first.
	 */
	@Override
	public void execute(RfeExecutionEvent event) {
		AsyncSoqlRunner.INSTANCE.cleanupEditorFiles();
	}

}
