/*
 * Request operations a server session answers: obtain a license lock, release one by ticket, and
 * fetch a license, each returning a result object.
 */
package com.jp.protection.priv.pro.lserver;

import com.jp.protection.pub.pro.lserver.LicenseData$Request;
import com.jp.protection.pub.pro.lserver.LicensingServiceResult;

import java.util.Map;

public interface ServerLicensingService {
  String getSessionID();

  LicensingServiceResult obtainLicenseLock(LicenseData$Request request, Map attributes);

  LicensingServiceResult releaseLicenseLock(String ticket);

  LicensingServiceResult getLicense(LicenseData$Request request, Map attributes);
}
