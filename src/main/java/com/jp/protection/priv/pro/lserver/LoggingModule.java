/*
 * Resets log4j's root logger to a single console appender that prints ISO-8601 timestamps and a
 * five-wide, left-aligned level column.
 */
package com.jp.protection.priv.pro.lserver;

import java.util.Map;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class LoggingModule extends BasicLicensingServerModule {
  protected boolean verbose = false;

  public boolean init(LicensingServer licensingServer, Map params) {
    boolean result = super.init(licensingServer, params);
    Logger root = Logger.getRootLogger();
    root.removeAllAppenders();
    root.addAppender(new ConsoleAppender(new PatternLayout("%d{ISO8601} %-5p %m%n")));
    // super.init has already set verbose from the "verbose" parameter, so the level is DEBUG when
    // it is true and INFO otherwise.
    root.setLevel(this.verbose ? Level.DEBUG : Level.INFO);
    return result;
  }

  public boolean isVerbose() {
    return this.verbose;
  }

  public void setVerbose(boolean verbose) {
    this.verbose = verbose;
  }
}
