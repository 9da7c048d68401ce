/*
 * Runs the application's startup checks and service launches in a fixed order, and at shutdown
 * stops services and saves state. start returns DialogResult.exit when the Java version, install
 * path or master password check fails; otherwise it returns the license check's result. The
 * background services start only when that result is ok. Most services are launched as jobs
 * through Utils, so start returns before they finish. shutdown stops services while a workspace
 * save job runs alongside, then waits up to five seconds for that save before disposing the UI
 * resources.
 */
package com.raldefen.realfire.internal.startup;

import com.raldefen.common.core.network.RuntimeInfo;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.AppInfo;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.ConnectionStartupTask;
import com.raldefen.realfire.internal.connection.SfdcRestConnection;
import com.raldefen.realfire.internal.dataload.DataloadService;
import com.raldefen.realfire.internal.update.DataloaderUpdater;
import com.raldefen.realfire.internal.deployments.DeploymentService;
import com.raldefen.realfire.internal.diff.DiffViewerService;
import com.raldefen.realfire.internal.event.EventService;
import com.raldefen.realfire.internal.javaversion.JavaVersionChecker;
import com.raldefen.realfire.internal.license.DialogResult;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.logging.ErrorLogger;
import com.raldefen.realfire.internal.logging.Logger2;
import com.raldefen.realfire.internal.masterpassword.MasterPasswordManager;
import com.raldefen.realfire.internal.metadata.search.MetadataSearchHelper;
import com.raldefen.realfire.internal.metadatadb.MetadataDb;
import com.raldefen.realfire.internal.restclient.UrlConstants;
import com.raldefen.realfire.internal.scheduledjobs.SchedulerService;
import com.raldefen.realfire.internal.settings.DebugSettings;
import com.raldefen.realfire.internal.ui.AppPaths;
import com.raldefen.realfire.internal.actions.ActionsManager;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.workspace.ProjectService;
import com.raldefen.realfire.internal.workspace.ExecutionHistoryService;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;
import com.raldefen.realfire.ui.Application;
import com.raldefen.realfire.ui.ApplicationWorkbenchWindowAdvisor;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.sfsql.utils.SfSqlUtils;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;

public class StartupShutdownManager {

	/**
	 * Log output is filed under this string, which differs from the class name.
	 */
	private static final Logger2 logger = new Logger2("com.raldefen.realfire.internal.startup.StartupShutdownService");
	/**
	 * The single shared instance; the constructor is private, so no other instance can be created.
	 */
	public static final StartupShutdownManager INSTANCE = new StartupShutdownManager();

	// Private constructor
	private StartupShutdownManager() {
	}

	public DialogResult start() {
		long startTime = System.currentTimeMillis();
		Dtils.setRaldefenTempDir(new File(WorkspaceManager.instance.getTempDir()));

		// Check java version and installation path
		if (!checkJavaVersion()) {
			return DialogResult.exit;
		}

		if (!checkInstallPath()) {
			return DialogResult.exit;
		}

		// Check internet
		if (!NetworkConnectionErrorDialog.isInternetAvailable()) {
			// Startup continues after this dialog returns, and its outcome is not checked here.
			new NetworkConnectionErrorDialog(Utils.getModalShell()).open();
		}

		// Error logging starts after the network check, and the license check follows. Only the
		// license result decides whether the services below start. The jobs for the delayed SOQL
		// parse and for clearing the connection cache are created whatever the license result is.
		ErrorLogger.INSTANCE.start();

		// Check if the license is valid to run Realfire
		DialogResult result = LicenseService.INSTANCE.checkLicense();

		// Preprocess - init the SfSql Parser
		Utils.createDelayedJob("Initializing Soql Parser...", 10000L,
				e -> SfSqlUtils.parseSoql("select id from accoun"));

		// Clear connection cache
		Utils.createSystemJob("Clearing Connection Cache", true, e -> ActionsManager.INSTANCE.clearObjectsCachePerSession(e));

		// Start up services
		if (result == DialogResult.ok) {
			DataloaderUpdater.INSTANCE.updateDataloader(false);

			Utils.scheduleJob(new ConnectionStartupTask());

			// The logged time covers startup only up to this point, before the master password
			// prompt and the service jobs.
			logger.info("Startup process took " + (System.currentTimeMillis() - startTime) + "ms");

			// A failed unlock returns exit even though the connection startup task has already
			// been scheduled above.
			if (!MasterPasswordManager.INSTANCE.unlock()) {
				return DialogResult.exit;
			}

			// Check for dataloader updates...
			DataloaderUpdater.INSTANCE.scheduleCheck();

			// Deletes the platform log file inside runQuietly; the result of the delete is not
			// checked.
			Dtils.runQuietly(() -> Platform.getLogFileLocation().toFile().delete()); 

			// Cleared only on the ok path, after the master password unlock succeeds.
			Application.starting = false;
			ApplicationWorkbenchWindowAdvisor.setWindowTitle();

			// Asynchronously load all the projects
			Utils.createJob("Starting Projects...", e -> ProjectService.instance.initialize(e));

			// Start the scheduler service
			Utils.createJob("Starting Scheduling Service...", e -> SchedulerService.INSTANCE.start());

			// Start the deployment service
			Utils.createJob("Starting Deployment Service...", e -> DeploymentService.INSTANCE.monitorDeployments());

			// Check java version job is delayed
			Utils.createJobWithOptions("Check Java Version", true, 60000L, e -> JavaVersionChecker.showOutdatedWarning());

			// The project, scheduler, deployment and delayed Java check jobs are only scheduled at
			// this point, so ok is returned before they complete. The Java check waits 60000 ms,
			// so its warning appears about a minute after startup.
			return DialogResult.ok;
		}

		// License results other than ok are passed back unchanged, and none of the services above
		// are started.
		return result;
	}

	// Verify that application is not installed in Program Files
	private boolean checkInstallPath() {
		String path = AppPaths.INSTANCE.getInstallPath();

		// The check is case-insensitive. For example, a Windows path such as C:\Program
		// Files\Realfire lower-cases to contain program files and is rejected. A null install path
		// passes both checks.
		if (RuntimeInfo.INSTANCE.isMac() && path != null && path.toLowerCase().contains("apptranslocation")) {
			Utils.showWarningDialog("Invalid Installation Path",
					"In Mac OS, Realfire.app once extracted from archive, must be copied to another folder manually and started.\n\n"
							+ "Please read installation instructions at " + UrlConstants.INSTANCE.getInstallInstructionsUrl());
			Utils.openUrl(UrlConstants.INSTANCE.getInstallInstructionsUrl());
			return false;
		}

		if (RuntimeInfo.INSTANCE.isWindows() && path != null && path.toLowerCase().contains("program files")) {
			Utils.showWarningDialog("Invalid Installation Path",
					"Realfire should be installed into a folder under your user directory.\n\n"
							+ "Please read installation instructions at " + UrlConstants.INSTANCE.getInstallInstructionsUrl());
			Utils.openUrl(UrlConstants.INSTANCE.getInstallInstructionsUrl());
			return false;
		}

		return true;
	}

	private boolean checkJavaVersion() {
		try {
			// A blank version string, or one starting with 1.9, is accepted without parsing.
			String jver = System.getProperty("java.runtime.version");
			if (Dtils.isBlank(jver)) {
				return true;
			}

			if (jver.startsWith("1.9")) {
				return true;
			}

			// Takes the text between the first underscore and the next hyphen. For 1.8.0_102-b14
			// that is 102, which is above 101 and accepted; 1.8.0_92-b14 yields 92, which is
			// rejected with a dialog.
			String update = StringUtils.substringBefore(StringUtils.substringAfter(jver, "_"), "-");
			int version = Dtils.parseInt(update, 144);
			if (version > 101) {
				return true;
			} else {
				Utils.showInfo("Invalid Java Version", "The Java Software version [" + jver + "] "
						+ "installed in your system is old.\n\n"
						+ "Realfire works with Java version [1.8 Update 101 or newer].\n\n"
						+ "Please install latest version and try again."
						);
				return false;
			}
			
		} catch (Exception e) {
			ErrorLogger.INSTANCE.error("Error while checking java update version", e);
			// Any error during parsing lets startup continue rather than blocking it.
			return true;
		}
	}

	public void shutdown() {
		// A zero delay starts the save right away, so it overlaps the service stops below; the
		// save itself is wrapped in runQuietly.
		Job shutdownJob = Utils.createDelayedJob("Saving application workspace...", 0L, e -> {
			logger.info("Saving application workspace...");

			// Save user data
			Dtils.runQuietly(() -> ResourcesPlugin.getWorkspace().save(true, e));
		});

		// Shutdown all running jobs in parallel with autosave
		SchedulerService.INSTANCE.stop();
		// Error logging is stopped before the stores below are saved and the databases are closed.
		ErrorLogger.INSTANCE.stop();
		DataloadService.instance.stopRunMonitor();

		// While a restore is in progress, execution history, connections and debug settings are
		// not written back.
		if (!Application.RESTORE_IN_PROGRESS) {
			ExecutionHistoryService.instance.save();
			ConnectionService.INSTANCE.flush();
			DebugSettings.INSTANCE.save();
		}

		MetadataDb.INSTANCE.close();
		MetadataSearchHelper.INSTANCE.stop();
		EventService.INSTANCE.shutdown();
		SfdcRestConnection.shutdownEnricher();
		DiffViewerService.instance.stop();
		AppInfo.wakeUpScheduler();

		// Waits at most 5000 ms for the workspace save; shutdown goes on even if the save has not
		// finished.
		Dtils.runQuietly(() -> shutdownJob.join(5000L, new NullProgressMonitor()));

		// Doing a clean-up for graphic resources, for clean shutdown
		UIResources.dispose();
	}

}
