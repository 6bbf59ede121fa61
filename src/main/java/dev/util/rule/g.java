package dev.util.rule;

import java.util.List;

public class g extends d {
  private final List<d> rules;

  public g(List<d> rules) {
    this.rules = rules;
  }

  public boolean evaluate(Object obj, Throwable expected) {
    boolean result = true;
    for(d rule : this.rules) {
      result &= rule.execute(obj).d();
    }
    return result;
  }
}
