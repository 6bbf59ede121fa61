/*
 * Receives the changes LicenseStorage.load finds, one call per changed entry and listener, on the
 * thread that called load after the storage lock is released.
 */
package com.jp.protection.pub.pro.ls;

import com.jp.protection.pub.pro.ls.LicenseStorage.LicenseEntry;

public interface LicenseStorageListener {
  void licenseEntryAdded(LicenseStorage ls, LicenseEntry entry);

  void licenseEntryUpdated(LicenseStorage ls, LicenseEntry entry);

  void licenseEntryRemoved(LicenseStorage ls, LicenseEntry entry);
}
