/*
 * Carries one request through ServerSession.process. Identity and data are fixed at construction;
 * the result is set later by the operation or the error path, and the exception message only when
 * the operation throws. Rules receive this object, so a post-process rule sees the final result
 * while a pre-process rule usually sees none, since only releaseLicenseLock presets one.
 */
package com.jp.protection.priv.pro.lserver;

import com.jp.protection.pub.pro.lserver.LicenseData;
import com.jp.protection.pub.pro.lserver.LicensingServiceResult;

import java.util.Map;

public class LicensingServiceContext {
  /**
   * ServerSession passes its session ID here.
   */
  protected String ticket;
  protected String requestName;
  protected LicenseData licenseData;
  protected Map attributes;
  protected LicensingServiceResult result;
  protected String exceptionMessage;

  public LicensingServiceContext(String ticket, String requestName, LicenseData licenseData, Map attributes) {
    this.ticket = ticket;
    this.requestName = requestName;
    this.licenseData = licenseData;
    this.attributes = attributes;
  }

  public String getTicket() {
    return this.ticket;
  }

  public String getRequestName() {
    return this.requestName;
  }

  public LicenseData getLicenseData() {
    return this.licenseData;
  }

  public Map getAttributes() {
    return this.attributes;
  }

  public LicensingServiceResult getResult() {
    return this.result;
  }

  public void setResult(LicensingServiceResult result) {
    this.result = result;
  }

  public String getExceptionMessage() {
    return this.exceptionMessage;
  }

  public void setExceptionMessage(String exceptionMessage) {
    this.exceptionMessage = exceptionMessage;
  }
}
