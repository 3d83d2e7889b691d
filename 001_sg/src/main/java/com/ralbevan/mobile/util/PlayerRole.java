package com.ralbevan.mobile.util;

/**
 * Role of the local user in the room; the ordinal is what native receives.
 */
public enum PlayerRole {
  Unknown,
  User,
  UserInteractive,
  Broadcaster,
  BroadcasterInteractive
}
