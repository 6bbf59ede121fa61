/*
 * Bit helpers: isSet is true when any bit of flag is in options, so a multi-bit flag passes on a
 * partial match, and set ORs the bits in.
 */
package dev;

public class Flags {
  public static boolean isSet(int options, int flag) {
    return (options & flag) != 0;
  }

  public static int set(int options, int flags) {
    return options | flags;
  }
}
