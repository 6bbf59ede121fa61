/*
 * Adds the requested resource limits, usage count, memory and CPU, to license data.
 */
package com.jp.protection.pub.pro.lserver;

public interface LicenseData$Request extends LicenseData {
  int getUsageLimit();

  long getMemoryLimit();

  int getCPULimit();
}
