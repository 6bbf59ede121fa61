/*
 * Reasons a session request is refused for exceeding the license's copy, usage, CPU or memory
 * limit.
 */
package com.jp.protection.pub.pro.lserver;

public enum LicensingServiceResult$ErrorCode {
  NUMBER_OF_COPIES_EXCEEDED,
  USAGE_LIMIT_EXCEEDED,
  CPU_LIMIT_EXCEEDED,
  MEMORY_LIMIT_EXCEEDED
}
