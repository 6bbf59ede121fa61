/*
 * Server lifecycle states; getName exposes the constant name, such as "READY", as a bean property.
 */
package com.jp.protection.priv.pro.lserver;

public enum LicensingServer$Status {
  STARTING,
  READY,
  STOPPING,
  DOWN;

  public String getName() {
    return this.name();
  }
}
