package com.ralbevan.mobile.util;

/**
 * Application type; the ordinal is what native receives.
 */
public enum AppType {
  Unknown,
  MultiConference,
  GroupBroadcast
}
