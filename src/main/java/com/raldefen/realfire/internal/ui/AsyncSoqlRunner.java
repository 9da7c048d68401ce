/*
 * Two standalone actions: renaming a connection after a prompt, with a check for duplicate names,
 * and deleting the files in the workspace and common log folders.
 */
package com.raldefen.realfire.internal.ui;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

import java.io.File;

import org.apache.commons.io.FileUtils;

/**
 * The explorer and handler actions that ActionsManager does not hold.
 */
public class AsyncSoqlRunner {
	public static final AsyncSoqlRunner INSTANCE = new AsyncSoqlRunner();

	private AsyncSoqlRunner() {
	}

	public void renameConnection(SalesforceConnection connection) {
		String name = Utils.promptInputWithDefault("Rename Connection", "Enter the new name of the connection",
				connection.getName());
		// Blank input or an unchanged trimmed name ends here; otherwise an unchanged name would
		// find the connection itself in the duplicate check below.
		if (Dtils.isBlank(name) || name.trim().equals(connection.getName())) {
			return;
		}
		if (ConnectionService.INSTANCE.findByName(name.trim()) != null) {
			Utils.showError("Rename Connection", "A connection named [" + name.trim() + "] already exists.");
			return;
		}
		// The connections are flushed only when renameConnection reports success.
		if (ConnectionService.INSTANCE.renameConnection(connection.getConfig(), name.trim())) {
			ConnectionService.INSTANCE.flush();
		}
	}

	/**
	 * Deletes the files of the workspace and common log folders; a file still held open stays.
	 */
	public void cleanupLogs() {
		// Both folders are processed in turn, whatever happens to the files of the first.
		for (String dir : Dtils.listOf(WorkspaceManager.instance.getWorkspaceLogsDir(),
				WorkspaceManager.instance.getRfcommonLogsDir())) {
			Dtils.listFiles(new File(dir)).forEach(FileUtils::deleteQuietly);
		}
	}
}
