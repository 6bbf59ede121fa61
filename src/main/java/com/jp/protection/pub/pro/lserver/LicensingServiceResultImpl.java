/*
 * Builds results through chained constructors, each adding one field to the previous one's, so
 * fields not given stay null. Properties start as an empty map that callers fill through the
 * returned reference.
 */
package com.jp.protection.pub.pro.lserver;

import java.util.HashMap;
import java.util.Map;

public class LicensingServiceResultImpl implements LicensingServiceResult {
  protected int result;
  protected String message;
  protected LicensingServiceResult$ErrorCode errorCode;
  protected String ticket;
  /**
   * Raw HashMap; getProperties returns this same map, so entries added by callers are kept here.
   */
  protected Map properties = new HashMap();

  public LicensingServiceResultImpl(int result) {
    this.result = result;
  }

  public LicensingServiceResultImpl(int result, String message) {
    this(result);
    this.message = message;
  }

  /**
   * Error code and ticket are set by different constructors, so no constructor sets both.
   */
  public LicensingServiceResultImpl(int result, String message, LicensingServiceResult$ErrorCode errorCode) {
    this(result, message);
    this.errorCode = errorCode;
  }

  public LicensingServiceResultImpl(int result, String message, String ticket) {
    this(result, message);
    this.ticket = ticket;
  }

  public int getResult() {
    return this.result;
  }

  public String getMessage() {
    return this.message;
  }

  public LicensingServiceResult$ErrorCode getErrorCode() {
    return this.errorCode;
  }

  public String getTicket() {
    return this.ticket;
  }

  public Map getProperties() {
    return this.properties;
  }
}
