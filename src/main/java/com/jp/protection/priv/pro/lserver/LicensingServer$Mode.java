/*
 * Server run mode: main picks Repair when "--repair" is among the arguments, otherwise Normal.
 */
package com.jp.protection.priv.pro.lserver;

public enum LicensingServer$Mode {
  Normal,
  Repair
}
