package dev.util.rule;

public class j {
  private final boolean result;
  private final Throwable error;

  public j(boolean result, Throwable error) {
    this.result = result;
    this.error = error;
  }

  public boolean d() {
    return this.result;
  }

  public boolean f() {
    return this.error != null;
  }
}
