package com.ralbevan.mobile.util;

/**
 * Audio scenarios in the order of the app's codes (AVEngineConstant.AudioScenarioType); the
 * ordinal is the code.
 */
public enum AudioScenarioType {
  AUDIO_SCENARIO_DEFAULT,
  AUDIO_SCENARIO_CHATROOM_ENTERTAINMENT,
  AUDIO_SCENARIO_EDUCATION,
  AUDIO_SCENARIO_GAME_STREAMING,
  AUDIO_SCENARIO_SHOWROOM,
  AUDIO_SCENARIO_CHATROOM_GAMING,
  AUDIO_SCENARIO_MULTI_CONFERENCE,
  AUDIO_SCENARIO_UNKONOWN
}
