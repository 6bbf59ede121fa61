/*
 * Read-only view of a license's product, number, company, end date, licensing model, options, copy
 * count and lock and checkout periods.
 */
package com.jp.protection.pub.pro.lserver;

import java.util.Date;

public interface LicenseData {
  String getProduct();

  String getLicenseNumber();

  String getCompanyName();

  Date getEndDate();

  int getUserLicensingModel();

  int getLicenseOptions();

  int getNumberCopies();

  int getLockPeriod();

  int getCheckoutPeriod();
}
