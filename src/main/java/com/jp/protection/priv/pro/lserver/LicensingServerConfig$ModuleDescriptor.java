/*
 * Describes one module to load: an id, the implementing class name and the attribute map passed to
 * the module's init. It also carries skip and mandatory flags, which default to not skipped and
 * mandatory.
 */
package com.jp.protection.priv.pro.lserver;

import java.util.Map;

public class LicensingServerConfig$ModuleDescriptor {
  protected String id;
  protected String className;
  protected Map attributes;
  protected boolean skip = false;
  protected boolean mandatory = true;

  public LicensingServerConfig$ModuleDescriptor(String id, String className, Map attributes) {
    this.id = id;
    this.className = className;
    this.attributes = attributes;
  }

  public String getID() {
    return this.id;
  }

  public String getClassName() {
    return this.className;
  }

  public Map getAttributes() {
    return this.attributes;
  }

  public boolean isSkip() {
    return this.skip;
  }

  public boolean isMandatory() {
    return this.mandatory;
  }
}
