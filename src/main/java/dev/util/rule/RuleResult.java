/*
 * Pairs a rule's boolean outcome with the throwable, if any, that ended its evaluation; isError is
 * true only when a throwable is present.
 */
package dev.util.rule;

public class RuleResult {
  private final boolean result;
  private final Throwable error;

  public RuleResult(boolean result, Throwable error) {
    this.result = result;
    this.error = error;
  }

  public boolean isTrue() {
    return this.result;
  }

  public boolean isError() {
    return this.error != null;
  }
}
