/*
 * Holds the server session, license session, requested license data and attributes that a rule
 * reads while evaluating. The fields stay null until init sets all four, and init can refill the
 * same object.
 */
package com.jp.protection.priv.pro.lserver;

import com.jp.protection.pub.pro.lserver.LicenseData;

import java.util.Map;

public class LicenseSessionRuleContext {
  protected ServerSessionManager$ServerSession serverSession;
  protected LicenseSessionManager$LicenseSession licenseSession;
  protected LicenseData licenseData;
  protected Map attributes;

  public void init(ServerSessionManager$ServerSession serverSession, LicenseSessionManager$LicenseSession licenseSession,
      LicenseData licenseData, Map attributes) {
    this.serverSession = serverSession;
    this.licenseSession = licenseSession;
    this.licenseData = licenseData;
    this.attributes = attributes;
  }

  /**
   * LicensingServerRules compares this existing session against the incoming data returned by
   * getLicenseData.
   */
  public LicenseSessionManager$LicenseSession getLicenseSession() {
    return this.licenseSession;
  }

  public LicenseData getLicenseData() {
    return this.licenseData;
  }

  public Map getAttributes() {
    return this.attributes;
  }
}
