package com.ralbevan.mobile.util;

/**
 * Mic connect mode; the ordinal is what native receives.
 */
public enum MicconnectMode {
  Unknown
}
