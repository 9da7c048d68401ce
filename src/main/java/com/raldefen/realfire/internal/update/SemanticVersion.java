/*
 * Holds a major.minor.patch version and compares versions. compareVersions packs the three parts
 * into one integer. isBelowMajorMinor, isBelowVersion and isSameAs compare the fields directly.
 */
package com.raldefen.realfire.internal.update;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SemanticVersion implements Comparable {

  private static Pattern VERSION_PATTERN = Pattern.compile("(\\d*)\\.(\\d*)\\.(\\d*)");

  private int major = 0;
  private int minor = 0;
  private int patch = 0;

  public SemanticVersion(int major, int minor, int patch) {
    this.major = major;
    this.minor = minor;
    this.patch = patch;
  }

  public SemanticVersion(String version) {
    Matcher m = VERSION_PATTERN.matcher(version);
    // matches() needs the whole string to fit, so strings like 1.2 or 1.2.3-beta leave the version
    // at 0.0.0.
    if(m.matches()) {
      major = Dtils.parseIntOrZero(m.group(1));
      minor = Dtils.parseIntOrZero(m.group(2));
      patch = Dtils.parseIntOrZero(m.group(3));
    }
  }

  @Override
  public String toString() {
    return major + "." + minor + "." + patch;
  }

  public int compareVersions(SemanticVersion other) {
    return TypeUtils.compare(Integer.valueOf(encodedValue(this)), Integer.valueOf(encodedValue(other)));
  }

  public boolean isOlderThan(SemanticVersion other) {
    if(compareVersions(other) < 0) {
      return true;
    }

    return false;
  }

  public boolean isBelowMajorMinor(int reqMajor, int reqMinor) {
    if(major < reqMajor) {
      return true;
    }

    if(major == reqMajor && minor < reqMinor) {
      return true;
    }

    return false;
  }

  public boolean isNewerThan(SemanticVersion other) {
    if(compareVersions(other) > 0) {
      return true;
    }

    return false;
  }

  private int encodedValue(SemanticVersion ver) {
    // For example, 1.2.3 encodes to 1,000,000 + 20,000 + 300 = 1,020,300.
    return ver.major * 1000000 + ver.minor * 10000 + ver.patch * 100;
  }

  public boolean isBelowVersion(int reqMajor, int reqMinor, int reqPatch) {
    if(isBelowMajorMinor(reqMajor, reqMinor)) {
      return true;
    }

    // Reached only when major and minor are not below, so patch decides only when both are equal.
    if(major == reqMajor && minor == reqMinor && patch < reqPatch) {
      return true;
    }

    return false;
  }

  public boolean isSameAs(SemanticVersion other) {
    if(major == other.major && minor == other.minor && patch == other.patch) {
      return true;
    }

    return false;
  }

  public boolean isAtLeast(SemanticVersion other) {
    if(isSameAs(other) || isNewerThan(other)) {
      return true;
    }

    return false;
  }

  @Override
  public int compareTo(Object o) {
    // Anything that is not a SemanticVersion fails the cast with ClassCastException.
    return this.compareVersions((SemanticVersion) o);
  }
}
