package com.jp.protection.priv.pro.lserver;

import dev.util.rule.d;

import java.util.HashMap;
import java.util.Map;

public class LicensingServerRules {
  protected static final d PASS = new d() {
    public boolean evaluate(Object obj, Throwable expected) {
      return true;
    }
  };

  protected Map<Integer, d> preProcessRules = new HashMap<Integer, d>();
  protected Map<Integer, d> postProcessRules = new HashMap<Integer, d>();
  protected Map<Integer, d> errorRules = new HashMap<Integer, d>();
  protected Map<Integer, d> accessListRules = new HashMap<Integer, d>();

  protected d licenseEqualsRule = new d() {
    public boolean evaluate(Object obj, Throwable expected) {
      LicenseSessionRuleContext context = (LicenseSessionRuleContext)obj;
      return context.getLicenseSession().getLicenseData().getProduct().equals(context.getLicenseData().getProduct())
        && context.getLicenseSession().getLicenseData().getLicenseNumber().equals(context.getLicenseData().getLicenseNumber());
    }
  };

  protected d customerEqualsRule = new d() {
    public boolean evaluate(Object obj, Throwable expected) {
      LicenseSessionRuleContext context = (LicenseSessionRuleContext)obj;
      return context.getLicenseSession().check(context.getLicenseData(), context.getAttributes());
    }
  };

  public d getPreProcessRule(int rule) {
    return this.preProcessRules.getOrDefault(rule, PASS);
  }

  public void setPreProcessRule(int rule, d preProcessRule) {
    this.preProcessRules.put(rule, preProcessRule);
  }

  public d getPostProcessRule(int rule) {
    return this.postProcessRules.getOrDefault(rule, PASS);
  }

  public void setPostProcessRule(int rule, d postProcessRule) {
    this.postProcessRules.put(rule, postProcessRule);
  }

  public d getErrorRule(int rule) {
    return this.errorRules.getOrDefault(rule, PASS);
  }

  public d getAccessListRule(int rule) {
    return this.accessListRules.getOrDefault(rule, PASS);
  }

  public d getLicenseEqualsRule() {
    return this.licenseEqualsRule;
  }

  public d getCustomerEqualsRule() {
    return this.customerEqualsRule;
  }
}
