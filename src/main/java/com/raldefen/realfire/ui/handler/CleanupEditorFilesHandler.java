package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.actions.ActionsManager;

/**
 * Cleans up editor files
 *
 */
public class CleanupEditorFilesHandler extends RfeHandler {

	/**
	 * Merges the editor files of each type into one, after asking.
	 */
	@Override
	public void execute(RfeExecutionEvent event) {
		ActionsManager.INSTANCE.mergeEditorFiles();
	}

}
