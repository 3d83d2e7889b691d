package com.ralbevan.mobile.videosdk;

/**
 * Role handed to the native video engine through VideoCrossPlatformApi.setRole.
 */
public enum Role {
}
