// STAND-IN: the maker's reader of the server's own signed licence file cannot be had.
// This stand-in always answers that there is no valid licence; no key, setting or date changes that.
package com.jp.protection.priv;

import com.jp.protection.pub.License;

public class LicenseReader {
  public static License readLicense() {
    return null;
  }
}
