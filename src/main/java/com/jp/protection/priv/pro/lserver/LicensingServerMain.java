/*
 * Builds a server with its rules and both session managers, then starts it from the command line.
 */
package com.jp.protection.priv.pro.lserver;

import java.util.Arrays;

public class LicensingServerMain {
  public static LicensingServer createServer(LicensingServer$Mode mode) {
    LicensingServer server = new LicensingServer(mode);
    server.setLicensingServerRules(new LicensingServerRules());
    server.setServerSessionManager(new ServerSessionManager(server));
    server.setLicenseSessionManager(new LicenseSessionManager(server));
    return server;
  }

  public static void main(String[] args) {
    LicensingServer server = createServer(Arrays.asList(args).contains("--repair") ? LicensingServer$Mode.Repair : LicensingServer$Mode.Normal);
    // A failed init exits with status 1; otherwise the hook releases the server when the JVM shuts
    // down.
    if(!server.init()) {
      System.exit(1);
    }
    Runtime.getRuntime().addShutdownHook(new Thread(server::release));
  }
}
