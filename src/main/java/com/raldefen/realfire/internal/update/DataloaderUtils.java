/*
 * Locates the installed dataloader jar and reads its version from the file name. findJarPath tries
 * three sources in order: the realfire.dataloaderJarFile system property, the jar file from
 * DebugSettings, and a scan of the workspace dataloader folder. getJarPath caches the result in a
 * static field until clearCachedJarPath is called. getCurrentVersion turns every failure into
 * "0.0.0", which DataloaderUpdater reads as "not installed". The class also builds a plain-text
 * diagnostics report and works out the Java major version.
 */
package com.raldefen.realfire.internal.update;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.network.RuntimeInfo;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.logging.ErrorLogger;
import com.raldefen.realfire.internal.logging.Logger2;
import com.raldefen.realfire.internal.settings.DebugSettings;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class DataloaderUtils {

  private static final Logger2 LOG = new Logger2("com.raldefen.realfire.internal.dataload.UpdateUtils");

  /**
   * Null means not yet resolved, or cleared after an update.
   */
  private static String cachedJarPath;

  public static void clearCachedJarPath() {
    cachedJarPath = null;
  }

  public static String getJarPath() {
    if(cachedJarPath == null) {
      // Only a successful lookup is cached; if findJarPath throws, the field stays null and the
      // next call scans again.
      cachedJarPath = findJarPath();
    }

    return cachedJarPath;
  }

  public static String findJarPath() {
    String jarFile = System.getProperty("realfire.dataloaderJarFile");
    
    if(StringUtils.isBlank(jarFile)) {
      jarFile = DebugSettings.INSTANCE.getDataloaderJarFile();
    }
    
    if(StringUtils.isBlank(jarFile)) {
      List<Path> files = DataloaderUtils.listDataloaderJars();
      // Paths containing dataloader-common, in any letter case, also match the scan pattern, so
      // they are filtered out here.
      files = files.stream().filter(f -> !f.toString().toLowerCase().contains("dataloader-common")).collect(Collectors.toList());
  
      LOG.debug("Identified dataloader jar paths are " + files);
      if(files.isEmpty()) {
        throw new BusinessException("Could not locate the Raldefen Dataloader jar file!. It may be being updated or never download. Please try after few minutes or update the Dataloader.");
      }

      // Sorting ascending by encoded version puts the newest jar last. For example, 1.10.0
      // (1,100,000) sorts after 1.9.2 (1,090,200), where a plain string sort would put 1.9.2 last.
      Collections.sort(files, (Path f1, Path f2) -> {
        return new SemanticVersion(extractVersion(f1.toFile())).compareVersions(new SemanticVersion(extractVersion(f2.toFile())));
      });

      jarFile = files.get(files.size() - 1).toString();
    }

    // The existence check also covers paths taken from the property or settings, which were never
    // scanned.
    File jarFileF = new File(jarFile);
    if(!jarFileF.exists()) {
      throw new BusinessException("Dataloader jar file doesn't exist at path " + Dtils.getAbsolutePath(jarFileF) + ". Please download dataloader and try again.");
    }

    return jarFile;
  }

  public static String getCurrentVersion() {
    try {
      // Clearing the cache forces a fresh lookup, so a jar replaced or deleted since the last call
      // is seen.
      clearCachedJarPath();

      File jarFile = new File(findJarPath());
      // A file that cannot be opened as a zip is deleted and reported as 0.0.0, so the next update
      // check treats the dataloader as not installed.
      if(!jarFile.exists() || !isValidJar(jarFile)) {
        Dtils.deleteFileQuietly(jarFile.getAbsolutePath());
        return "0.0.0";
      }
      else {
        return extractVersion(jarFile);
      }
    }
    catch(BusinessException e) {
      return "0.0.0";
    }
    catch (Exception e) {
      ErrorLogger.INSTANCE.logError("Error while getting current dataloader version", e);
      return "0.0.0";
    }
  }

  private static String extractVersion(File jarFile) {
    // For raldefen-dataloader-2.3.1.jar this returns 2.3.1; a name missing either marker gives
    // null.
    return StringUtils.substringBetween(jarFile.getName(), "raldefen-dataloader-", ".jar");
  }

  private static boolean isValidJar(File jar){
   ZipFile zipfile = null;
   try {
     zipfile = new ZipFile(jar);
     Enumeration e = zipfile.entries();

     // Opening the ZipFile and reading at most one entry is the whole validity test; any exception
     // means invalid. The finally block closes the file in both cases.
     if(e.hasMoreElements()){
       e.nextElement();
     }

     return true;
   }
   catch(Exception e) {
     return false;
   }
   finally {
     IOUtils.closeQuietly(zipfile);
   }
 }
  
  public static List<Path> listDataloaderJars() {
    try {
      File dataloaderDir = getDataloaderDir();
      if(!dataloaderDir.exists()) {
        return new ArrayList<>();
      }
      
      List<Path> paths;
      // Searches the folder and every subfolder at any depth. try-with-resources closes the
      // stream, which Files.find backs with open directory handles.
      try(Stream<Path> found = Files.find(dataloaderDir.toPath(), Integer.MAX_VALUE, (filePath, fileAttr) -> {
        if(filePath.toFile().getName().contains("raldefen-dataloader-") && filePath.toFile().getName().endsWith(".jar")) {
          return true;
        }
        return false;
      })) {
        paths = found.collect(Collectors.toList());
      }

      return paths;
    }
    catch(Exception e) {
      ErrorLogger.INSTANCE.logError("Error while getting dataloader jar paths", e);
      return new ArrayList<>();
    }
  }

  private static File getDataloaderDir() {
    File dataloaderDir = new File(WorkspaceManager.instance.getDataloaderDir());
    return dataloaderDir;
  }

  public static void deleteDataloaderJars() {
    try {
      // Delete results are ignored, so a jar that cannot be deleted stays without any error.
      listDataloaderJars().forEach(p -> p.toFile().delete());
    }
    catch(Exception e) {
      ErrorLogger.INSTANCE.logError("Error while deleting dataloader jar files", e);
    }
  }

  public static String buildDiagnostics() {
    List<String> lines = new ArrayList<>();

    lines.add("Realfire Version: " + Utils.getPluginVersion());
    lines.add("Dataloader Version: " + DataloaderUtils.getCurrentVersion());
    lines.add("Java Version: " + RuntimeInfo.INSTANCE.getJavaVersion());
    lines.add("Java Vendor: " + RuntimeInfo.INSTANCE.getJavaVendor());
    lines.add("Java Home: " + RuntimeInfo.INSTANCE.getJavaHome());
    lines.add("OS: " + RuntimeInfo.INSTANCE.getOsString());
    lines.add("Processors: " + Runtime.getRuntime().availableProcessors());
    lines.add("Memory: " + Dtils.formatBytes((Runtime.getRuntime().freeMemory()))  + " free of " + Dtils.formatBytes(Runtime.getRuntime().totalMemory()));
    lines.add("Workspace Dir: " + Utils.getWorkspacePath());
    lines.add("Install Dir: " + Utils.getWorkspacePath());
    lines.add("License Key: " + LicenseService.INSTANCE.getLicenseKey());
    lines.add("Instal Id: " + LicenseService.INSTANCE.getInstallationId());
    lines.add("Temp Dir: " + System.getProperty("java.io.tmpdir"));
    lines.add("Java Command: " + System.getProperty("sun.java.command"));
    lines.add("Eclipse Commands: " + System.getProperty("eclipse.commands"));

    // The report ends with one trailing newline.
    String text = Dtils.join(lines, "\n") + "\n";
    return text;
  }

  /**
  * Gets java major version
  */
  public static int getJavaMajorVersion() {
    try {
      String version = getJavaVersionString();
      // Old-style versions drop the leading "1.". So 1.8.0_292 becomes 8.0_292 and then 8, while
      // 17.0.2 gives 17 and a bare 17 is parsed whole.
      if(version.startsWith("1.")) {
        version = version.substring(2);
      }
      return (version.indexOf(".") >= 0) ? Dtils.parseInt(version.split("\\.")[0], 1) : Dtils.parseInt(version, 1);
    }
    catch (Exception e) {
      // On any failure the error is logged and 9 is returned.
      LOG.error("Error getting java major version from [" + getJavaVersionString() + "]", e);
      return 9;
    }
  }

  public static String getJavaVersionString() {
    // If java.version is unset, this returns the text "null" rather than a null reference.
    return String.valueOf(System.getProperties().get("java.version"));
  }

}
