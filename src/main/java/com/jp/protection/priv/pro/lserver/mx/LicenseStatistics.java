/*
 * Read-only view of one license figure's statistics; the enum names the kinds of figure.
 */
package com.jp.protection.priv.pro.lserver.mx;

import java.util.Date;

public interface LicenseStatistics {
  long getCurrent();

  long getRangeEnd();

  long getMax();

  long getOverflow();

  Date getDate();

  enum LicenseStatisticsType {
    utilization,
    usage,
    memory,
    cpu
  }
}
