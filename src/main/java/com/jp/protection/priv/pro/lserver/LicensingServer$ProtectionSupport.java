/*
 * Checks the server's own licence and keeps a small properties store in secret-storage.properties,
 * resolved against the working directory. checkLicense sets the server's licensed flag and a
 * status text according to whether a licence could be read. The store is loaded once at
 * construction, and each save rewrites the whole file.
 */
package com.jp.protection.priv.pro.lserver;

import com.jp.protection.priv.LicenseReader;
import com.jp.protection.pub.License;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Properties;

public class LicensingServer$ProtectionSupport {
  public static final String SECRET_STORAGE_FILE = "secret-storage.properties";
  protected LicensingServer licensingServer;
  protected Properties secretStorage;
  protected String licenseInfo;

  public LicensingServer$ProtectionSupport(LicensingServer licensingServer) {
    this.licensingServer = licensingServer;
    this.secretStorage = BasicLicensingServerModule.loadProperties(SECRET_STORAGE_FILE);
  }

  public boolean checkLicense(boolean initial) {
    License license = LicenseReader.readLicense();
    this.licensingServer.licensed = license != null;
    this.licenseInfo = license == null ? "No valid licence: unlicensed Developer Edition" : "Licensed";
    return true;
  }

  public boolean checkLicense() {
    return this.checkLicense(false);
  }

  public synchronized String loadSecretStorageProperty(String name, String def) {
    // Returns def when the name was never stored.
    return this.secretStorage.getProperty(name, def);
  }

  public synchronized void saveSecretStorageProperty(String name, String value) {
    this.secretStorage.setProperty(name, value);
    try (Writer writer = new FileWriter(SECRET_STORAGE_FILE)) {
      // If the write fails, the error is logged and the new value stays only in memory, so it is
      // lost on restart.
      this.secretStorage.store(writer, null);
    } catch (IOException e) {
      this.licensingServer.getLogger().error(e);
    }
  }

  public String getLicenseInfo() {
    return this.licenseInfo;
  }
}
