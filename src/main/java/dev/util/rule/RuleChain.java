/*
 * Combines rules into one that is true only if every rule's result is true.
 */
package dev.util.rule;

import java.util.List;

public class RuleChain extends Rule {
  private final List<Rule> rules;

  public RuleChain(List<Rule> rules) {
    this.rules = rules;
  }

  public boolean evaluate(Object obj, Throwable expected) {
    boolean result = true;
    for(Rule rule : this.rules) {
      // Uses &= rather than && so every rule runs even after one fails; a rule that throws counts
      // as false without stopping the chain.
      result &= rule.execute(obj).isTrue();
    }
    return result;
  }
}
