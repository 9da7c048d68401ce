/*
 * Hands a prepared update over to an external updater process across a workbench shutdown.
 * prepareUpdate stores the UpdateInfo in a static field, sets the application's no-prompt flag,
 * and closes the workbench on the UI thread. startPendingUpdate later either opens the update
 * folder for a manual update or writes a request file and starts the updater jar in a new JVM.
 * startPendingUpdate does nothing unless prepareUpdate ran first in the same process.
 */
package com.raldefen.realfire.internal.update;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.network.NetworkConfig;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.license.common.update.RealfireUpdateRequest;
import com.raldefen.realfire.internal.common.AppInfo;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.restclient.UrlConstants;
import com.raldefen.realfire.internal.settings.DebugSettings;
import com.raldefen.realfire.internal.ui.AppPaths;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;
import com.raldefen.realfire.ui.Application;
import com.raldefen.realfire.ui.preferences.Preferences;
import com.raldefen.realfire.ui.preferences.ProxyProvider;

import java.io.File;

import org.eclipse.ui.IWorkbench;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateStarter {

  private static final Logger LOG = LoggerFactory.getLogger("com.raldefen.realfire.internal.update.UpdateStarter");

  /**
   * Static state shared by prepareUpdate and startPendingUpdate; nothing in this class clears it.
   */
  private static UpdateInfo pendingUpdate = null;

  public static void prepareUpdate(UpdateInfo req) {
    pendingUpdate = req;

    // Set before the close is queued, so it is already in place when the workbench shuts down.
    Application.UPDATE_INPROGRESS_DO_NOT_PROMPT = true;

    // Workbench calls must run on the UI thread, so the close is queued there rather than run on
    // the caller's thread.
    Utils.runInUiThread(() -> {
      IWorkbench workbench = Utils.getWorkbench();
      workbench.close();
    });
  }
  
  public static void startPendingUpdate() {
    if(pendingUpdate == null) {
      return;
    }
    
    LOG.info("Starting the product update with " + pendingUpdate);
    
    try {
      if(pendingUpdate.isManual()) {
        // For a manual update, only the folder holding the update file is opened; nothing is
        // installed.
        String updateFileDir = pendingUpdate.getUpdateFile().getParent();
        Utils.openPath(updateFileDir);
      }
      else {
        launchUpdater(pendingUpdate);
      }
    }
    catch (Exception e) {
      // Failures are logged at info level and swallowed, so the caller carries on.
      LOG.info("Error starting the product update with " + pendingUpdate, e);
    }
  }

  private static void launchUpdater(UpdateInfo pendingUpdate) {
    try {
      RealfireUpdateRequest request = new RealfireUpdateRequest();

      request.setAppPath(AppPaths.INSTANCE.getInstallPath());
      
      request.setInstallationId(LicenseService.INSTANCE.getInstallationId());
      request.setLicenseKey(LicenseService.INSTANCE.getLicenseKey());

      request.setScriptsDownloadUrl(pendingUpdate.getNewVersion().getScriptsDownloadUrl());

      request.setUpdateFile(Dtils.getAbsolutePath(pendingUpdate.getUpdateFile()));
      request.setUpdateType(pendingUpdate.getNewVersion().getUpdateType());
      request.setErrorUploadUrl(UrlConstants.INSTANCE.getErrorUploadUrl());

      request.setCurrentVersion(AppInfo.VERSION_STRING);
      request.setNewVersion(pendingUpdate.getNewVersion().getLatestVersion());
      request.setErrorSimulationCode(DebugSettings.INSTANCE.getErrorSimulationCode());

      // A failure reading the proxy settings is logged, and the request is written without a
      // network config.
      try {
        NetworkConfig proxyInfo = ProxyProvider.INSTANCE.getProxyInfo();
        if(proxyInfo != null) {
          proxyInfo.setIgnoreCertErrors(Preferences.isIgnoreCertErrors());
          request.setNetworkConfig(proxyInfo);
        }
      }
      catch(Exception e) {
        Utils.logError(e);
      }

      // The updater reads its instructions from this file; its absolute path is the last
      // command-line argument below.
      File requestFile = new File(WorkspaceManager.instance.getUpdatesDir() + "/updates-request.json");
      JsonMapper.INSTANCE.toJson(requestFile, request);

      // Uses the java binary under the running JVM's java.home, giving a command like
      // <java.home>/bin/java -jar <updater jar> <updates dir>/updates-request.json.
      ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home")+"/bin/java", "-jar", pendingUpdate.getUpdaterFile().getAbsolutePath(), requestFile.getAbsolutePath());
      File workingDir = new File(System.getProperty("user.home"));
      pb.directory(workingDir);

      LOG.info("Starting the updater using command " + pb.command() + " with working dir " + workingDir);

      // The process is started but never waited on, and its output is not read here.
      pb.start();
    }
    catch (Throwable e) {
      // rethrowUnchecked never returns. Writing throw lets the compiler treat this as the end of
      // the method, and the original throwable reaches the caller unchanged, checked or not.
      throw rethrowUnchecked(e);
    }
  }

  // Rethrows any throwable without having to declare it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
    // The cast to T is erased, so no check happens at runtime and the throwable is thrown as it
    // is. At the call site, T is inferred as RuntimeException.
    throw (T) thrown;
  }
}
