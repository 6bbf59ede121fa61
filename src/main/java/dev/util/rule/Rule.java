/*
 * Base of a predicate on an object; execute turns any throwable from evaluate into a false result
 * carrying that throwable.
 */
package dev.util.rule;

public abstract class Rule {
  public abstract boolean evaluate(Object obj, Throwable expected);

  public RuleResult execute(Object obj) {
    try {
      // execute passes null as the expected throwable.
      return new RuleResult(this.evaluate(obj, null), null);
    } catch (Throwable t) {
      return new RuleResult(false, t);
    }
  }
}
