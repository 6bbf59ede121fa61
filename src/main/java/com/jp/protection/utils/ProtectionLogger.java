/*
 * Logging sink with info, warning and debug levels for messages and two error forms taking a
 * throwable.
 */
package com.jp.protection.utils;

public interface ProtectionLogger {
  void info(String message);

  void warning(String message);

  void debug(String message);

  void error(Throwable t);

  void error(String message, Throwable t);
}
