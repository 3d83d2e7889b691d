/*
 * Process-wide int count that callers can read or reset to zero.
 */
package com.ralbevan.mobile.util;

public final class Counter {
  public static void reset() {
    count = 0;
  }

  public static int getCount() {
    return count;
  }

  private static int count = 0;
}
