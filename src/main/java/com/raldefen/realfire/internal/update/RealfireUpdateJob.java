/*
 * Background job that fetches an update and its updater into the workspace's updates directory,
 * asks the user to confirm, and hands the files to UpdateStarter. The directory is emptied first,
 * then the update is fetched before the updater; a file: URL is used in place instead of being
 * downloaded. The confirmation dialog runs on the UI thread and reports back through an
 * AtomicBoolean, and only an OK result leads to building UpdateInfo and calling prepareUpdate.
 */
package com.raldefen.realfire.internal.update;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.license.common.update.CheckVersionResponse;
import com.raldefen.realfire.internal.logging.Logger2;
import com.raldefen.realfire.internal.restclient.RestClient;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;
import com.raldefen.realfire.ui.preferences.Preferences;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class RealfireUpdateJob extends Job {

	private final static Logger2 logger = new Logger2("com.raldefen.realfire.internal.update.RealfireUpdateJob");
	private CheckVersionResponse response;

	public RealfireUpdateJob(CheckVersionResponse response) {
		super("Downloading the update " + response.getLatestVersion());
		this.response = response;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {

		try {
			String updatesDir = WorkspaceManager.instance.getUpdatesDir();
			Dtils.emptyDirQuietly(updatesDir);

			File updateFile = downloadUpdate(updatesDir);
			File updaterFile = downloadUpdater(updatesDir);

			// A holder the UI lambda can set, because locals captured by a lambda must be
			// effectively final; it is read after runInUiThread returns.
			AtomicBoolean proceedToInstall = new AtomicBoolean(false);

			// Manual install applies if either the user preference or the server response asks for
			// it.
			boolean manualInstall = Preferences.isManuallyInstallUpdates() || response.isManualInstall();

			Utils.runInUiThread(() -> {
				int result = new ConfirmInstallDialog(Utils.getModalShell(), manualInstall).open();
				// Zero is the OK return code that ConfirmInstallDialog produces from its install
				// button; Cancel yields a non-zero value.
				if (Utils.isZero(result)) {
					proceedToInstall.set(true);
				}
			});

			if (!proceedToInstall.get()) {
				return Status.OK_STATUS;
			}

			UpdateInfo info = new UpdateInfo();
			info.setNewVersion(response);
			info.setUpdateFile(updateFile);
			info.setUpdaterFile(updaterFile);
			info.setManual(manualInstall);

			UpdateStarter.prepareUpdate(info);
		} catch (Exception e) {
			// Any failure, including a download error, is rethrown as SystemException rather than
			// returned as an error status.
			throw new SystemException("Exception while updating Realfire " + e.getMessage(), e);
		}

		return Status.OK_STATUS;
	}

	private File downloadUpdater(String updatesDir) {
		// a file: url points to a local updater that is used in place
		if (response.getUpdaterDownloadUrl().startsWith("file:")) {
			String path = Dtils.normalizeFilePath(response.getUpdaterDownloadUrl());
			logger.info("Using local updater file " + path);
			return new File(path);
		}

		// The local name is the last path segment of the URL; for example, a URL ending in
		// /dist/updater.jar gives updatesDir/updater.jar.
		File updaterLocalFile = new File(updatesDir, new File(response.getUpdaterDownloadUrl()).getName());

		long timestamp = System.currentTimeMillis();
		logger.info("Downloading the updater to " + updaterLocalFile.toString());
		// Removes a leftover file of the same name before downloading into it.
		if (updaterLocalFile.exists()) {
			updaterLocalFile.delete();
		}
		RestClient.instance.downloadFile(response.getUpdaterDownloadUrl(), updaterLocalFile.toString());
		// Logs the elapsed download time in milliseconds.
		logger.info("Downloaded the updater file in " + (System.currentTimeMillis() - timestamp));
		return updaterLocalFile;
	}

	/**
	 * Same steps as downloadUpdater, applied to the update URL.
	 */
	private File downloadUpdate(String updatesDir) {
		// a file: url points to a local update that is used in place
		if (response.getUpdateDownloadUrl().startsWith("file:")) {
			String path = Dtils.normalizeFilePath(response.getUpdateDownloadUrl());
			logger.info("Using local update file " + path);
			return new File(path);
		}

		File updateLocalFile = new File(updatesDir, new File(response.getUpdateDownloadUrl()).getName());

		long timestamp = System.currentTimeMillis();
		logger.info("Downloading the update to " + updateLocalFile.toString());
		if (updateLocalFile.exists()) {
			updateLocalFile.delete();
		}
		RestClient.instance.downloadFile(response.getUpdateDownloadUrl(), updateLocalFile.toString());
		logger.info("Downloaded the update file in " + (System.currentTimeMillis() - timestamp));
		return updateLocalFile;
	}
}
