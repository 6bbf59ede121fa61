/*
 * Map keys; KEY_LICENSE names the License placed in a getLicense result's properties.
 */
package com.jp.protection.priv.pro.lserver;

public interface LicensingServerConstants {
  String KEY_ORDER_NUMBER = "orderNumber";
  String KEY_LICENSE = "license";
}
