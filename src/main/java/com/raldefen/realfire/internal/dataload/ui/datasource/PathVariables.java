/*
 * Constants that pair a display label with a path template for common folders. The templates use
 * ${...} placeholders such as ${user.home}, and four of them append a subfolder to the user home.
 */
package com.raldefen.realfire.internal.dataload.ui.datasource;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public interface PathVariables {
  /**
   * The left side is the label and the right side is the template.
   */
  public static final Pair<String, String> runFolder = new ImmutablePair("Run Folder", "${run.dir}");
  public static final Pair<String, String> userHome = new ImmutablePair("User Home", "${user.home}");
  public static final Pair<String, String> userDesktop = new ImmutablePair("User Desktop", "${user.home}/Desktop");
  public static final Pair<String, String> userDownloads = new ImmutablePair("User Downloads", "${user.home}/Downloads");
  public static final Pair<String, String> userDocuments = new ImmutablePair("User Documents", "${user.home}/Documents");
  public static final Pair<String, String> userTemp = new ImmutablePair("User Temp", "${user.home}/Temp");

}
