/*
 * Serves per-product launcher settings from a properties file whose name arrives through init's
 * parameter map. The file is read once at init and again whenever a caller asks for a reload.
 */
package com.jp.protection.priv.pro.lserver;

import com.jp.protection.pub.launch.ProtectionLauncherConfig;
import com.jp.protection.pub.launch.ProtectionLauncherConfig.ProductInfo;
import com.jp.protection.pub.pro.ls.LicenseStorage.LicenseEntry;

import java.util.Map;
import java.util.Properties;

public class LauncherStorageModule extends BasicLicensingServerModule {
  protected String fileName;
  protected Properties properties;

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public boolean init(LicensingServer licensingServer, Map params) {
    boolean result = super.init(licensingServer, params);
    this.properties = loadProperties(this.fileName);
    return result;
  }

  public ProtectionLauncherConfig getLauncherConfig(LicenseEntry entry, boolean reload) {
    if(reload) {
      this.properties = loadProperties(this.fileName);
    }
    // A product counts as configured only when "<product>.shortName" is present; product "X"
    // without "X.shortName" gets null, and so does every product when the file is missing.
    if(this.properties.getProperty(entry.getProduct() + ".shortName") == null) {
      return null;
    }
    return new ProtectionLauncherConfig(new ProductInfo(entry.getProduct(), this.properties));
  }
}
