package com.ralbevan.mobile.util;

/**
 * Keys of the long values in the engine's extra-data map (onMapCallback).
 */
public enum ExtraLongKey {
  KEY_UID("uid"),
  KEY_ROLE("role");

  public final String key;

  ExtraLongKey(String key) {
    this.key = key;
  }
}
