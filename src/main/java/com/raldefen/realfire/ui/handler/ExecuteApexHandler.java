/*
 * Runs the code in the active Apex editor; if no Apex editor is active, the command does nothing.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.editor.apexeditor.ApexEditor;

public class ExecuteApexHandler extends RfeHandler {

	@Override
	public void execute(RfeExecutionEvent event) {
		ApexEditor editor = Utils.getActiveApexEditor();
		if(editor != null) {
			editor.execute();
		}
	}

}
