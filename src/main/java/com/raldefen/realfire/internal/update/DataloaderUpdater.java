/*
 * Keeps the external dataloader jar up to date and guards the manual Realfire update dialog.
 * updateDataloader runs doUpdate in a background job. doUpdate reads the installed version from
 * DataloaderUtils and checks the due date and any running dataloads. It then asks the version
 * service for an update and, if one is offered, downloads it in place of the old jars. The single
 * INSTANCE also holds an in-progress flag: callers set it through beginUpdate and endUpdate, and
 * openUpdateDialog reads it before opening UpdateDialog.
 */
package com.raldefen.realfire.internal.update;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.network.RuntimeInfo;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.license.common.license.Product;
import com.raldefen.license.common.update.CheckVersionRequest;
import com.raldefen.license.common.update.CheckVersionResponse;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.license.MachineId;
import com.raldefen.realfire.internal.dataload.DataloadService;
import com.raldefen.realfire.internal.logging.ErrorLogger;
import com.raldefen.realfire.internal.logging.Logger2;
import com.raldefen.realfire.internal.restclient.RestClient;
import com.raldefen.realfire.internal.restclient.UrlConstants;
import com.raldefen.realfire.internal.settings.DebugSettings;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class DataloaderUpdater {

  private static final Logger2 log = new Logger2("com.raldefen.realfire.internal.update.UpdateService");

  public static final DataloaderUpdater INSTANCE = new DataloaderUpdater();

  /**
   * Changed only through beginUpdate and endUpdate; within this class it is read only by
   * openUpdateDialog.
   */
  private boolean updateInProgress = false;

  private DataloaderUpdater() {
  }

  public void updateDataloader(boolean force) {
    // When the insideIde system property is true, nothing is scheduled at all.
    if(TypeUtils.toBoolean(System.getProperty("insideIde"))) {
      log.info("Running inside ide so not doing dataloader update");
      return;
    }

    Utils.createSystemJob("Updating Dataloader...", false, (monitor) -> {
      // The task gets an unknown total, so progress shows only through the subtask text set in
      // doUpdate.
      monitor.beginTask("Updating Dataloader...", IProgressMonitor.UNKNOWN);

      doUpdate(monitor, force);
    });
  }

  private void doUpdate(IProgressMonitor monitor, boolean force) {
    try {
      CheckVersionResponse updates = null;
      // "0.0.0" is what getCurrentVersion returns when no usable jar exists. The two checks below
      // treat it as "not installed" and skip both guards, so a first install always proceeds.
      String currentVersion = DataloaderUtils.getCurrentVersion();

      // A forced call ignores the schedule; an unforced one returns unless DebugSettings says an
      // update is due. Even this early return passes through the finally block and moves the next
      // check a week ahead.
      if(!force && !currentVersion.equals("0.0.0") && !DebugSettings.INSTANCE.isDataloaderUpdateDue()) {
        monitor.subTask("Dataloader version " + currentVersion + " not eligible for update yet!");
        return;
      }

      // The jar is not replaced while dataloads run. Only a forced call shows a dialog; an
      // unforced one just writes the message to the job's subtask.
      if(!currentVersion.equals("0.0.0") && !DataloadService.instance.listInProgressRuns().isEmpty()) {
        String msg = "There are some Dataloads in progress. Please try after Dataloads are completed.";
        if(force) {
          Utils.showInfo("Dataload in progress", msg);
        }

        monitor.subTask(msg);
        return;
      }

      CheckVersionRequest request = buildRequest(Product.dataloader, currentVersion);
      updates = RestClient.instance.postAndParse(UrlConstants.INSTANCE.getCheckVersionUrl(), request, CheckVersionResponse.class);

      // An offer that has no download URL counts as no update.
      if(!updates.isAvailable() || Dtils.isBlank(updates.getUpdateDownloadUrl())) {
        if(force) {
          Utils.showInfo("Realfire Dataloader Update Status", "You have installed the latest version (" + currentVersion + ") of Realfire Dataloader");
        }
        return;
      }

      monitor.subTask("Downloading v" + updates.getLatestVersion() + "...");

      downloadUpdate(updates);

      if(force) {
        // getCurrentVersion rescans the folder, so the dialog reports the version of the jar just
        // saved.
        Utils.showInfo("Dataloader Updated", "Dataloader updated to version " + DataloaderUtils.getCurrentVersion());
      }

      // Drops the cached path so the next getJarPath call resolves the new jar instead of
      // returning the deleted one.
      DataloaderUtils.clearCachedJarPath();
    }
    catch (Throwable e) {
      ErrorLogger.INSTANCE.reportError("Exception while doing the version check for dataloader", e);
    }
    finally {
      // Runs on every exit path, including the early returns, so the next automatic check is
      // always set one week ahead.
      DebugSettings.INSTANCE.setNextDataloaderUpdateCheck(Utils.computeDateRange("One Week"));
    }
  }

  private File downloadUpdate(CheckVersionResponse updates) throws IOException {
    // The saved file keeps the last URL segment as its name. For example, a URL ending in
    // /raldefen-dataloader-2.1.0.jar is saved as raldefen-dataloader-2.1.0.jar in the dataloader
    // folder, which matches what listDataloaderJars and extractVersion look for.
    File updateFile = new File(WorkspaceManager.instance.getDataloaderDir() + "/" + StringUtils.substringAfterLast(updates.getUpdateDownloadUrl(), "/"));
    File tempFile = File.createTempFile("dataloader", ".download");

    // Fetching into a temp file first means the existing jars are deleted only after the new one
    // has fully arrived. A failed download leaves the installed jar in place.
    try {
      // file: URLs are copied from disk through Dtils.normalizeFilePath instead of being fetched
      // by RestClient.
      if(updates.getUpdateDownloadUrl().startsWith("file:")) {
        log.info("Copying dataloader from " + updates.getUpdateDownloadUrl() + " and saving as " + updateFile);
        FileUtils.copyFile(new File(Dtils.normalizeFilePath(updates.getUpdateDownloadUrl())), tempFile);
      }
      else {
        log.info("Downloading dataloader from " + updates.getUpdateDownloadUrl() + " and saving as " + updateFile);
        RestClient.instance.downloadFile(updates.getUpdateDownloadUrl(), tempFile.getAbsolutePath());
      }

      // Every matching jar in the folder goes before the move, so afterwards the new jar is the
      // only one there.
      DataloaderUtils.deleteDataloaderJars();
      FileUtils.moveFile(tempFile, updateFile);
      log.info("Dataloader downloaded and saved to " + updateFile);
    }
    finally {
      // After a successful move the temp file no longer exists, so this matters only when the
      // copy, download or move failed.
      FileUtils.deleteQuietly(tempFile);
    }

    return updateFile;
  }

  private CheckVersionRequest buildRequest(Product product, String currentVersion) {
    // Null machine id and license key are sent as empty strings.
    CheckVersionRequest request = new CheckVersionRequest()
                                   .setInstallationId(Dtils.emptyIfNull(MachineId.getMachineId()))
                                   .setLicenseKey(Dtils.emptyIfNull(LicenseService.INSTANCE.getLicenseKey()))
                                   .setOs(RuntimeInfo.INSTANCE.getOsType().toString())
                                   .setOsArch(RuntimeInfo.INSTANCE.getOsArch())
                                   .setOsVersion(RuntimeInfo.INSTANCE.getOsVersion())
                                   .setProduct(product)
                                   .setVersion(currentVersion);

    return request;
  }

  public void scheduleCheck() {
    if(DebugSettings.INSTANCE.isUpdateCheckDue()) {
      // The product check job starts 60,000 ms (one minute) later. The next check date is moved a
      // week ahead right away, before that job has run.
      new CheckForUpdatesJob(false).schedule(60 * 1000);
      DebugSettings.INSTANCE.setNextUpdateCheck(Utils.computeDateRange("One Week"));
    }
  }

  public void endUpdate() {
    updateInProgress = false;
  }

  public void beginUpdate() {
    updateInProgress = true;
  }

  public boolean isUpdateInProgress() {
    return updateInProgress;
  }

  public void openUpdateDialog() {
    // Refuses while an update is flagged as running; the BusinessException goes up to the caller.
    if(DataloaderUpdater.INSTANCE.isUpdateInProgress()) {
      throw new BusinessException("Realfire update is already in progress so terminating this update check");
    }

    // An unwritable workspace only produces a warning; the dialog still opens afterwards.
    if(!Utils.canWriteWorkspace()) {
      Utils.showWarningDialog("Cannot Self Update", "Due to the way Realfire is installed in your machine, it doesn't have the permission to self-update. Please visit the website to get latest update and install per Realfire docs so self-update will work as expected.");
    }

    new UpdateDialog(Utils.getModalShell()).open();
  }
}
