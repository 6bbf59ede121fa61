/*
 * Looks up the rules run around each request, keyed by an int rule number. ServerSession uses 3
 * for obtainLicenseLock, 2 for getLicense, 5 for releaseLicenseLock, and 1 when a session's locks
 * are released. Any key without a registered rule gets PASS, so lookups never return null. Two
 * fixed rules compare an existing license session against incoming license data.
 */
package com.jp.protection.priv.pro.lserver;

import dev.util.rule.Rule;

import java.util.HashMap;
import java.util.Map;

public class LicensingServerRules {
  /**
   * Accepts every input.
   */
  protected static final Rule PASS = new Rule() {
    public boolean evaluate(Object obj, Throwable expected) {
      return true;
    }
  };

  protected Map<Integer, Rule> preProcessRules = new HashMap<Integer, Rule>();
  protected Map<Integer, Rule> postProcessRules = new HashMap<Integer, Rule>();
  protected Map<Integer, Rule> errorRules = new HashMap<Integer, Rule>();
  protected Map<Integer, Rule> accessListRules = new HashMap<Integer, Rule>();

  protected Rule licenseEqualsRule = new Rule() {
    public boolean evaluate(Object obj, Throwable expected) {
      LicenseSessionRuleContext context = (LicenseSessionRuleContext)obj;
      // Matches on product and license number; a null product or number in the session's data
      // throws.
      return context.getLicenseSession().getLicenseData().getProduct().equals(context.getLicenseData().getProduct())
        && context.getLicenseSession().getLicenseData().getLicenseNumber().equals(context.getLicenseData().getLicenseNumber());
    }
  };

  protected Rule customerEqualsRule = new Rule() {
    public boolean evaluate(Object obj, Throwable expected) {
      LicenseSessionRuleContext context = (LicenseSessionRuleContext)obj;
      // Delegates to the session's own check, passing the incoming data and attributes.
      return context.getLicenseSession().check(context.getLicenseData(), context.getAttributes());
    }
  };

  public Rule getPreProcessRule(int rule) {
    return this.preProcessRules.getOrDefault(rule, PASS);
  }

  public void setPreProcessRule(int rule, Rule preProcessRule) {
    this.preProcessRules.put(rule, preProcessRule);
  }

  public Rule getPostProcessRule(int rule) {
    return this.postProcessRules.getOrDefault(rule, PASS);
  }

  public void setPostProcessRule(int rule, Rule postProcessRule) {
    this.postProcessRules.put(rule, postProcessRule);
  }

  public Rule getErrorRule(int rule) {
    return this.errorRules.getOrDefault(rule, PASS);
  }

  public Rule getAccessListRule(int rule) {
    return this.accessListRules.getOrDefault(rule, PASS);
  }

  public Rule getLicenseEqualsRule() {
    return this.licenseEqualsRule;
  }

  public Rule getCustomerEqualsRule() {
    return this.customerEqualsRule;
  }
}
