/*
 * Records this process's id on construction and keeps a shared whitespace regex.
 */
package com.ralbevan.mobile.util;

import java.util.regex.Pattern;

public final class ProcessInfo {
  private static Pattern whitespacePattern = Pattern.compile("\\s+");

  private int processId = android.os.Process.myPid();
}
