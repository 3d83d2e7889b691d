/*
 * Lazily created singleton whose int count is raised and lowered under the instance's monitor, so
 * concurrent calls never lose an update.
 */
package com.ralbevan.mobile.util;

public final class RefCounter {
  private RefCounter() {}

  public synchronized static RefCounter getInstance() {
    if (instance == null) {
      instance = new RefCounter();
    }
    return instance;
  }

  public final void increment() {
    synchronized (this) {
      ++count;
    }
  }

  public synchronized final void decrement() {
    synchronized (this) {
      --count;
    }
  }

  private static RefCounter instance = null;
  private int count = 0;
}
