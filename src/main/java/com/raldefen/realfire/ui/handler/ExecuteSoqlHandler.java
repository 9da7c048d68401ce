/*
 * Runs the query in the active query editor; if no query editor is active, the command does
 * nothing.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.editor.queryeditor.QueryEditor;

public class ExecuteSoqlHandler extends RfeHandler {

	@Override
	public void execute(RfeExecutionEvent event) {
		QueryEditor editor = Utils.getActiveQueryEditor();
		if(editor!=null) {
			editor.executeQuery();
		}
	}

}
