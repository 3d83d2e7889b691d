package com.ralbevan.mobile.util;

/**
 * Audio profiles in the order of the app's codes (AVEngineConstant.AudioProfileConfigValue); the
 * ordinal is the code.
 */
public enum AudioProfileType {
  AUDIO_PROFILE_DEFAULT,
  AUDIO_PROFILE_SPEECH_STANDARD,
  AUDIO_PROFILE_MUSIC_STANDARD,
  AUDIO_PROFILE_MUSIC_STANDARD_STEREO,
  AUDIO_PROFILE_MUSIC_HIGH_QUALITY,
  AUDIO_PROFILE_MUSIC_HIGH_QUALITY_STEREO,
  AUDIO_PROFILE_ADJUST,
  AUDIO_PROFILE_UNKONOWN
}
