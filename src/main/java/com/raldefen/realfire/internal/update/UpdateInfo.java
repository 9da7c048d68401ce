/*
 * Carries one pending product update into UpdateStarter: the update file, the updater jar, the
 * version response, and whether the update is manual. Each setter returns this so the fields can
 * be set in one chain.
 */
package com.raldefen.realfire.internal.update;

import com.raldefen.license.common.update.CheckVersionResponse;

import java.io.File;

public class UpdateInfo {
  /**
   * When true, UpdateStarter only opens the folder holding updateFile instead of launching the
   * updater jar.
   */
  private boolean manual;
  private File updaterFile;
  private File updateFile;
  
  private CheckVersionResponse newVersion;

  public boolean isManual() {
    return manual;
  }

  public UpdateInfo setManual(boolean manual) {
    this.manual = manual;
    return this;
  }
  
  public File getUpdaterFile() {
    return updaterFile;
  }

  public UpdateInfo setUpdaterFile(File updaterFile) {
    this.updaterFile = updaterFile;
    return this;
  }

  public File getUpdateFile() {
    return updateFile;
  }

  public UpdateInfo setUpdateFile(File updateFile) {
    this.updateFile = updateFile;
    return this;
  }

  public CheckVersionResponse getNewVersion() {
    return newVersion;
  }

  public UpdateInfo setNewVersion(CheckVersionResponse newVersion) {
    this.newVersion = newVersion;
    return this;
  }

  @Override
  public String toString() {
    return "UpdateInfo [manual=" + manual + ", updaterFile=" + updaterFile + ", updateFile=" + updateFile + ", newVersion="
        + newVersion + "]";
  }

}
