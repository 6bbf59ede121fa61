/*
 * Declares the management interface for license server statistics, together with the descriptor,
 * upgrade-need scale and upgrade-info holder it returns; Statistics implements it by delegating to
 * the statistics module.
 */
package com.jp.protection.priv.pro.lserver.mx;

import com.jp.protection.priv.pro.lserver.mx.LicenseStatistics.LicenseStatisticsType;

import java.util.Date;
import java.util.Map;

public interface StatisticsMBean {
  Date getStartTime();

  int getRequestsSucceededCount(int scope);

  int getRequestsFailedCount(int scope);

  int getErrorsCount(int scope);

  int getMaxLicenseSessionCount(int scope);

  int getActiveLicenseSessionCount();

  LicenseStatistics getLicenseStatistics(LicenseStatisticsType type, String licenseNumber);

  DownloadableStatisticsDescriptor[] getDownloadableStatisticsDescriptors();

  byte[] downloadStatistics(int scope, String type);

  Map<String, LicenseUpgradeInfo> getLicensesUpgradeInfo();

  String[] getLicenseNumbersSuggestedForUpgrade();

  interface DownloadableStatisticsDescriptor {
    String getType();

    String getName();

    String getDescription();

    String getFileName();
  }

  /**
   * Ordered from least to most likely, so the ordinal grows with the need and reordering the
   * constants changes what valueOf(int) returns.
   */
  enum LicenseUpgradeNeed {
    Unlikely,
    Even,
    Likely,
    HighlyLikely,
    Certainly;

    /**
     * Maps an ordinal back to its constant, e.g. 2 gives Likely; a value outside 0 to 4 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static LicenseUpgradeNeed valueOf(int ordinal) {
      return values()[ordinal];
    }
  }

  /**
   * Only the need has a getter; ratio and overflowed are reachable only from the package or from
   * subclasses.
   */
  class LicenseUpgradeInfo {
    protected LicenseUpgradeNeed need;
    protected int ratio;
    protected boolean overflowed;

    public LicenseUpgradeInfo(LicenseUpgradeNeed need, int ratio, boolean overflowed) {
      this.need = need;
      this.ratio = ratio;
      this.overflowed = overflowed;
    }

    public LicenseUpgradeNeed getLicenseUpgradeNeed() {
      return this.need;
    }
  }
}
