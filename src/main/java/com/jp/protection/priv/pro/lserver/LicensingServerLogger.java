/*
 * Adapts ProtectionLogger calls onto a log4j Logger, mapping warning to warn and passing
 * throwables through so their stack traces are logged.
 */
package com.jp.protection.priv.pro.lserver;

import com.jp.protection.utils.ProtectionLogger;

import org.apache.log4j.Logger;

public class LicensingServerLogger implements ProtectionLogger {
  protected LicensingServer licensingServer;
  protected Logger logger;

  public LicensingServerLogger(LicensingServer licensingServer, Logger logger) {
    this.licensingServer = licensingServer;
    this.logger = logger;
  }

  public void info(String message) {
    this.logger.info(message);
  }

  public void warning(String message) {
    this.logger.warn(message);
  }

  public void debug(String message) {
    this.logger.debug(message);
  }

  public void error(Throwable t) {
    // The throwable's own message becomes the log text, and that message may be null.
    this.logger.error(t.getMessage(), t);
  }

  public void error(String message, Throwable t) {
    this.logger.error(message, t);
  }
}
