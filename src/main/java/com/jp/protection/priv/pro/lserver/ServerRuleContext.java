/*
 * Bundles what a server-level rule may inspect: always the server and attributes, plus either the
 * calling service and remote host or an error, depending on the constructor. Each longer
 * constructor delegates to the two-argument one first.
 */
package com.jp.protection.priv.pro.lserver;

import java.util.Map;

public class ServerRuleContext {
  protected LicensingServer licensingServer;
  protected Map attributes;
  protected ServerLicensingService licensingService;
  protected String remoteHost;
  protected Throwable error;

  public ServerRuleContext(LicensingServer licensingServer, Map attributes) {
    this.licensingServer = licensingServer;
    this.attributes = attributes;
  }

  public ServerRuleContext(LicensingServer licensingServer, Map attributes, ServerLicensingService licensingService, String remoteHost) {
    this(licensingServer, attributes);
    this.licensingService = licensingService;
    this.remoteHost = remoteHost;
  }

  public ServerRuleContext(LicensingServer licensingServer, Map attributes, Throwable error) {
    this(licensingServer, attributes);
    this.error = error;
  }
}
