package com.ralbevan.mobile.util;

/**
 * Application sub type; the ordinal is what native receives.
 */
public enum AppSubType {
  Unknown,
  MultiConferenceParty,
  MultiConferencePartyAudio
}
