package com.raldefen.realfire.ui.editor.apexeditor;

/**
 * Which lines of an anonymous Apex log the console shows: the USER_DEBUG lines or the whole log.
 */
public enum ApexExecutionConsoleLogType {
	user_debug, all;

	public boolean isUserDebug() {
		return this == user_debug;
	}
}
