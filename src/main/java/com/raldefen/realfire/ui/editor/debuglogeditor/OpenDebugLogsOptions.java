package com.raldefen.realfire.ui.editor.debuglogeditor;

/**
 * How the debug log editor opens several log files: each on its own pages, or joined as one log.
 */
public class OpenDebugLogsOptions {
	private boolean openAsOneLog;

	public boolean isOpenAsOneLog() {
		return openAsOneLog;
	}

	public OpenDebugLogsOptions setOpenAsOneLog(boolean openAsOneLog) {
		this.openAsOneLog = openAsOneLog;
		return this;
	}
}
