/*
 * Mutable statistics holder: the constructor fills the numeric figures, and setters update them
 * afterwards.
 */
package com.jp.protection.priv.pro.lserver.mx;

import java.util.Date;

public class LicenseStatisticsImpl implements LicenseStatistics {
  protected long current;
  /**
   * Stored by the constructor but not exposed through the interface or any getter.
   */
  protected long rangeStart;
  protected long rangeEnd;
  protected long max;
  protected long overflow;
  /**
   * Not set by the constructor, so getDate returns null until setDate is called.
   */
  protected Date date;

  public LicenseStatisticsImpl(long current, long rangeStart, long rangeEnd, long max, long overflow) {
    this.current = current;
    this.rangeStart = rangeStart;
    this.rangeEnd = rangeEnd;
    this.max = max;
    this.overflow = overflow;
  }

  public long getCurrent() {
    return this.current;
  }

  public void setCurrent(long current) {
    this.current = current;
  }

  public long getRangeEnd() {
    return this.rangeEnd;
  }

  public void setRangeEnd(long rangeEnd) {
    this.rangeEnd = rangeEnd;
  }

  public long getMax() {
    return this.max;
  }

  public void setMax(long max) {
    this.max = max;
  }

  public long getOverflow() {
    return this.overflow;
  }

  public void setOverflow(long overflow) {
    this.overflow = overflow;
  }

  public Date getDate() {
    return this.date;
  }

  public void setDate(Date date) {
    this.date = date;
  }
}
