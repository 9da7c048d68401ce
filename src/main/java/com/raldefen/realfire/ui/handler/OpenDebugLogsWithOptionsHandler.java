package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.actions.ActionsManager;

import java.io.File;
import java.util.List;

/**
 * Opens debug log files the user picks, after asking which to open and whether as one log.
 */
public class OpenDebugLogsWithOptionsHandler extends OpenDebugLogsHandler {

	@Override
	protected void open(List<File> files) {
		ActionsManager.INSTANCE.openDebugLogFiles(files);
	}
}
