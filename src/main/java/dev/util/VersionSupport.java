/*
 * Returns the running Java feature release number, e.g. 17 for a 17.0.x runtime.
 */
package dev.util;

public class VersionSupport {
  public static int getJavaVersion() {
    return Runtime.version().feature();
  }
}
