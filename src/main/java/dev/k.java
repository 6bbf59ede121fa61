package dev;

public class k {
  public static boolean a(int options, int flag) {
    return (options & flag) != 0;
  }

  public static int b(int options, int flags) {
    return options | flags;
  }
}
