package dev.util.rule;

public abstract class d {
  public abstract boolean evaluate(Object obj, Throwable expected);

  public j execute(Object obj) {
    try {
      return new j(this.evaluate(obj, null), null);
    } catch (Throwable t) {
      return new j(false, t);
    }
  }
}
