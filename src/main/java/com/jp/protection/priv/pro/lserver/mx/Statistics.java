/*
 * Exposes the licensing statistics module through the StatisticsMBean interface. Each getter
 * forwards its arguments unchanged to the wrapped module and returns the module's answer, so
 * counts, session figures, per-license statistics, downloadable data and upgrade hints all come
 * from that one module. The nested descriptor class holds four strings set by its constructor and
 * describes one downloadable statistics file.
 */
package com.jp.protection.priv.pro.lserver.mx;

import com.jp.protection.priv.pro.lserver.LicensingStatisticsModule;
import com.jp.protection.priv.pro.lserver.mx.LicenseStatistics.LicenseStatisticsType;

import java.util.Date;
import java.util.Map;

/**
 * Keeps no state beyond the module, so two instances over the same module report the same figures.
 */
public class Statistics implements StatisticsMBean {
  /**
   * Never checked for null, and every getter dereferences it, so a null module makes each call
   * throw NullPointerException.
   */
  protected LicensingStatisticsModule module;

  public Statistics(LicensingStatisticsModule module) {
    this.module = module;
  }

  public Date getStartTime() {
    return this.module.getStartTime();
  }

  /**
   * The scope integer is passed through unchecked; its meaning and valid range are decided by the
   * module, as for the other scoped counts.
   */
  public int getRequestsSucceededCount(int scope) {
    return this.module.getRequestsSucceededCount(scope);
  }

  public int getRequestsFailedCount(int scope) {
    return this.module.getRequestsFailedCount(scope);
  }

  public int getErrorsCount(int scope) {
    return this.module.getErrorsCount(scope);
  }

  public int getMaxLicenseSessionCount(int scope) {
    return this.module.getMaxLicenseSessionCount(scope);
  }

  public int getActiveLicenseSessionCount() {
    return this.module.getActiveLicenseSessionCount();
  }

  public LicenseStatistics getLicenseStatistics(LicenseStatisticsType type, String licenseNumber) {
    return this.module.getLicenseStatistics(type, licenseNumber);
  }

  public DownloadableStatisticsDescriptor[] getDownloadableStatisticsDescriptors() {
    return this.module.getDownloadableStatisticsDescriptors();
  }

  /**
   * Returns the module's byte array as is for the given scope and descriptor type.
   */
  public byte[] downloadStatistics(int scope, String type) {
    return this.module.downloadStatistics(scope, type);
  }

  public Map<String, LicenseUpgradeInfo> getLicensesUpgradeInfo() {
    return this.module.getLicensesUpgradeInfo();
  }

  public String[] getLicenseNumbersSuggestedForUpgrade() {
    return this.module.getLicenseNumbersSuggestedForUpgrade();
  }

  /**
   * Getters return the constructor's arguments as given, null included.
   */
  public static class DownloadableStatisticsDescriptorImpl implements DownloadableStatisticsDescriptor {
    protected String type;
    protected String name;
    protected String description;
    protected String fileName;

    public DownloadableStatisticsDescriptorImpl(String type, String name, String description, String fileName) {
      this.type = type;
      this.name = name;
      this.description = description;
      this.fileName = fileName;
    }

    public String getType() {
      return this.type;
    }

    public String getName() {
      return this.name;
    }

    public String getDescription() {
      return this.description;
    }

    public String getFileName() {
      return this.fileName;
    }
  }
}
