/*
 * Lifecycle that every server module implements: init with parameters, then ready, preRelease and
 * release.
 */
package com.jp.protection.priv.pro.lserver;

import java.util.Map;

public interface LicensingServerModule {
  boolean init(LicensingServer licensingServer, Map params);

  void ready();

  void preRelease();

  void release();
}
