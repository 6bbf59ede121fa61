/*
 * Outcome of a licensing service call: a numeric result code, optional message, error code, ticket
 * and extra properties.
 */
package com.jp.protection.pub.pro.lserver;

import java.util.Map;

public interface LicensingServiceResult {
  int getResult();

  String getMessage();

  LicensingServiceResult$ErrorCode getErrorCode();

  String getTicket();

  Map getProperties();
}
