/*
 * Turns a comma-separated list of MAC addresses into numbers.
 */
package com.jp.protection.utils;

import dev.util.StringUtils;

public class LicenseUtils {
  public static long[] toLongs(String macAddresses) {
    String[] parts = StringUtils.parseString(macAddresses, ',');
    long[] result = new long[parts.length];
    for(int i = 0; i < parts.length; ++i) {
      // Strips colons and dashes and reads the rest as hex, e.g. "00:1A-2B:3C:4D:5E" gives
      // 0x001A2B3C4D5E; any other non-hex character makes parseLong throw NumberFormatException.
      result[i] = Long.parseLong(parts[i].replaceAll("[:-]", ""), 16);
    }
    return result;
  }
}
