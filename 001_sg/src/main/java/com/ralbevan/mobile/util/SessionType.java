package com.ralbevan.mobile.util;

/**
 * Session type; the ordinal is what native receives.
 */
public enum SessionType {
  Room
}
