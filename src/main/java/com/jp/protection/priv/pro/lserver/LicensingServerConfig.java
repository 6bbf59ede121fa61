/*
 * Supplies the fixed module list. read builds seven descriptors with default attributes and stores
 * them in a static field, so every config instance and the static getter share the last list read.
 * Before read runs, the getter returns an empty list. The file, restart flag and system properties
 * are held for callers, and none of them feeds the module list.
 */
package com.jp.protection.priv.pro.lserver;

import com.jp.protection.priv.pro.lserver.mx.ManagementSupport;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LicensingServerConfig {
  protected File file;
  protected boolean allowRestart = false;
  protected Map systemProperties = new HashMap();
  private static List moduleDescriptors = new ArrayList();

  public LicensingServerConfig(File file) {
    this.file = file;
  }

  public void read() {
    List descriptors = new ArrayList();
    // The attributes come from Map.of, so they cannot be modified. Each key must name a bean
    // setter on the module class; for example, "fileName" reaches setFileName.
    descriptors.add(descriptor("logging", LoggingModule.class, Map.of("verbose", Boolean.FALSE)));
    descriptors.add(descriptor("licenseStorage", LicenseStorageModule.class, Map.of("fileName", "licenses.csv")));
    descriptors.add(descriptor("launcherStorage", LauncherStorageModule.class, Map.of("fileName", "launchers.properties")));
    descriptors.add(descriptor("licenseUser", LicenseUserModule.class, Map.of()));
    descriptors.add(descriptor("authenticator", LicensingServerAuthenticator.class, Map.of("fileName", "users.properties")));
    descriptors.add(descriptor("statistics", LicensingStatisticsModule.class, Map.of("fileName", "statistics.csv",
      "licenseStatisticsFileName", "license-statistics.csv", "requestStatisticsFileName", "request-statistics.csv")));
    descriptors.add(descriptor("management", ManagementSupport.class, Map.of()));
    moduleDescriptors = descriptors;
  }

  private static LicensingServerConfig$ModuleDescriptor descriptor(String id, Class moduleClass, Map attributes) {
    return new LicensingServerConfig$ModuleDescriptor(id, moduleClass.getName(), attributes);
  }

  public boolean isAllowRestart() {
    return this.allowRestart;
  }

  public Map getSystemProperties() {
    return this.systemProperties;
  }

  public static List getModuleDescriptors() {
    return moduleDescriptors;
  }
}
