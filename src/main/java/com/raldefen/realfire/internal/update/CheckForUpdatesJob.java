/*
 * Background job that asks the update server whether a newer version exists. It does nothing when
 * an automatic run finds that a manual check was triggered, or when DataloaderUpdater reports an
 * update already running; otherwise it brackets the request with beginUpdate and endUpdate. A
 * positive answer either schedules RealfireUpdateJob, when auto-download is on and a download URL
 * is given, or opens NewVersionDialog on the UI thread.
 */
package com.raldefen.realfire.internal.update;

import com.raldefen.realfire.internal.settings.DebugSettings;
import com.raldefen.common.core.network.RuntimeInfo;
import com.raldefen.license.common.license.Product;
import com.raldefen.license.common.update.CheckVersionRequest;
import com.raldefen.license.common.update.CheckVersionResponse;
import com.raldefen.realfire.internal.common.AppInfo;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.logging.Logger2;
import com.raldefen.realfire.internal.restclient.RestClient;
import com.raldefen.realfire.internal.restclient.UrlConstants;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.Application;
import com.raldefen.realfire.ui.preferences.Preferences;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class CheckForUpdatesJob extends Job {

	private final static Logger2 logger = new Logger2("com.raldefen.realfire.internal.update.CheckForUpdatesJob");

	/**
	 * True for a user-requested check; only such checks ignore the manual-trigger flag and report
	 * when no update exists.
	 */
	private boolean manualCheck = false;

	public CheckForUpdatesJob(boolean isManualCheck) {
		super("Checking if latest version is available...");
		this.manualCheck = isManualCheck;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		if (!manualCheck && Application.MANUAL_UPDATE_TRIGGERED) {
			logger.info("Manual update check triggred so not continuing with automated version check");
			return Status.OK_STATUS;
		}

		LicenseService licenseService = LicenseService.INSTANCE;

		if (DataloaderUpdater.INSTANCE.isUpdateInProgress()) {
			logger.info("Realfire update is already in progress so terminating this update check");
			return Status.OK_STATUS;
		}

		try {
			// The matching endUpdate sits in the finally block, so the in-progress flag is
			// released even when the request throws.
			DataloaderUpdater.INSTANCE.beginUpdate();
			CheckVersionRequest input = new CheckVersionRequest().setInstallationId(licenseService.getInstallationId())
					.setLicenseKey(licenseService.getLicenseKey()).setOs(RuntimeInfo.INSTANCE.getOsType().toString())
					.setOsArch(RuntimeInfo.INSTANCE.getOsArch()).setOsVersion(RuntimeInfo.INSTANCE.getOsVersion())
					.setVersion(AppInfo.VERSION_STRING).setProduct(Product.realfire);

			CheckVersionResponse version = RestClient.instance.postAndParse(UrlConstants.INSTANCE.getCheckVersionUrl(),
					input, CheckVersionResponse.class);
			if (version.isAvailable()) {
				AppInfo.startUpdateCheck();
				// Example: with auto-download on but a blank update URL, control falls through to
				// the dialog, which can still offer a manual download page.
				if (Preferences.isAutoDownloadUpdates() && StringUtils.isNotBlank(version.getUpdateDownloadUrl())) {
					Utils.scheduleJob(new RealfireUpdateJob(version));
				} else {
					Utils.runInUiThread(() -> new NewVersionDialog(Utils.getModalShell(), version).open());
				}
			} else {
				if (manualCheck) {
					Utils.showInfo("Realfire Update Status",
							"You are running the latest version (" + AppInfo.VERSION_STRING + ") of Realfire!");
				}
			}
			// Runs only when the request and its handling succeed; after an exception the next
			// check date is left unchanged.
			DebugSettings.INSTANCE.setNextUpdateCheck(Utils.computeDateRange("One Week"));
		} catch (Exception e) {
			// Failures are logged and the job still ends with OK status.
			Utils.logError(e);
		} finally {
			DataloaderUpdater.INSTANCE.endUpdate();
		}
		return Status.OK_STATUS;
	}
}
