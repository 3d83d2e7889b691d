/*
 * Wraps the system AudioManager so callers can request or give up audio focus for one stream and
 * pass focus changes on to registered listeners. One instance, bound to the application context,
 * is created lazily by getInstance. setFocusRequested records the stream type that was granted.
 * The shared focusListener hands that stream type and each focus change to every
 * AudioFocusListener in the set.
 */
package com.ralbevan.mobile.util;

import android.content.Context;
import android.media.AudioManager;

import java.util.HashSet;
import java.util.Set;

public final class AudioFocusHelper {
  
   public interface AudioFocusListener {
    void onAudioFocusCahanged(int streamType, int focusChange);
  };

  Set<AudioFocusListener> listeners = new HashSet<AudioFocusListener>();

  private AudioFocusHelper(Context context) {
    this.context = context;
    audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
  }

  /**
   * Stores the application context, not the caller's, so the singleton keeps no Activity alive;
   * later calls ignore their argument.
   */
  public synchronized static AudioFocusHelper getInstance(Context context) {
    if (instance == null) {
      instance = new AudioFocusHelper(context.getApplicationContext());
    }
    return instance;
  }

  /**
   * Returns true only when the system answers AUDIOFOCUS_REQUEST_GRANTED, and only then updates
   * hasFocus and streamType. Exceptions are logged and reported as false.
   */
  public final boolean setFocusRequested(int streamType, boolean request) {
    boolean isChanged = false;
    if (audioManager != null) {
      try {
        if (request) {
          // The same focusListener object is passed to request and abandon, which is how the
          // system matches the two calls.
          int result =
              audioManager.requestAudioFocus(
                  focusListener, streamType, AudioManager.AUDIOFOCUS_GAIN);
          if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            hasFocus = true;
            this.streamType = streamType;
            isChanged = true;
          }
        } else {
          int result = audioManager.abandonAudioFocus(focusListener);
          if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            hasFocus = false;
            this.streamType = 0;
            isChanged = true;
          }
        }
      } catch (Exception e) {
        Logger.warnWithThrowable("AudioFocusHelper", "enableAudioFocusManagement throws exception", e);
      }
      Logger.info("AudioFocusHelper", "Abandon AudioFocus for steam " + streamType + " ret " + isChanged + ", hasFocus:" + hasFocus);
    }
    return isChanged;
  }
  
  public final void addListener(AudioFocusListener listener) {
    listeners.add(listener);
  }

  public AudioManager.OnAudioFocusChangeListener focusListener =
      new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
          for (AudioFocusListener listener : listeners) {
            listener.onAudioFocusCahanged(streamType, focusChange);
          }
        }
      };

  int streamType;
  private AudioManager audioManager;
  public static AudioFocusHelper instance;
  private boolean hasFocus = false;
  private Context context;
}
