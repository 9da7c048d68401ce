package com.raldefen.realfire.ui.handler;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.debuglogs.DebugLogService;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

import java.io.File;

/**
 * Opens the debug log text on the clipboard in the debug log editor, from a temporary file.
 */
public class OpenDebugLogFromClipboard extends RfeHandler {

	@Override
	public void execute(RfeExecutionEvent event) {
		String text = Utils.getClipboardText();
		if (Dtils.isBlank(text)) {
			Utils.showError("Open Debug Log", "The clipboard holds no debug log text");
			return;
		}
		File file = WorkspaceManager.instance.createTempFile("clipboard-debug-log", ".log");
		Dtils.writeFile(file, text);
		DebugLogService.instance.openFile(file);
	}
}
