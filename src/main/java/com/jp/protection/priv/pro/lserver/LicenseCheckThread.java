/*
 * Background loop owned by a LicensingServer: each pass sleeps, re-tests the server's running flag
 * before calling its protection support's checkLicense, ignores exceptions unless breakLoops was
 * true when the thread started, and on exit clears the server's thread field.
 */
package com.jp.protection.priv.pro.lserver;

// re-checks the server license every minute while the server is running
class LicenseCheckThread extends Thread {
  final LicensingServer server;

  LicenseCheckThread(LicensingServer server) {
    this.server = server;
  }

  public void run() {
    boolean breakLoop = LicensingServer.breakLoops;

    while(LicensingServer.isRunning(this.server)) {
      try {
        sleep(60000L);
        if(LicensingServer.isRunning(this.server)) {
          LicensingServer.getProtectionSupport(this.server).checkLicense();
        }
        continue;
      } catch (Exception e) {
        if(!breakLoop) {
          continue;
        }
      }

      break;
    }

    LicensingServer.setCheckThread(this.server, null);
  }
}
