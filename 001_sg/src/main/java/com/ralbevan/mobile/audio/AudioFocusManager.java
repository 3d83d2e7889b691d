/*
 * Keeps flags for call, background, user stop and audio focus, and mutes or unmutes one YYMedia
 * player based on them. The constructor registers this object with the AudioFocusHelper singleton
 * so focus changes arrive in onAudioFocusCahanged. requestFocus asks that helper for focus on the
 * playback controller's stream and remembers the player only while focus is requested. Focus
 * callbacks update gotFocus and then call togglePlayerMute, which reads all four flags; the public
 * flags can also be set by outside code before it calls togglePlayerMute itself.
 */
package com.ralbevan.mobile.audio;

import android.content.Context;
import android.media.AudioManager;

import com.ralbevan.mobile.audio.render.AudioPlayConfig;
import com.ralbevan.mobile.mediasdk.YYMedia;
import com.ralbevan.mobile.util.AudioFocusHelper;
import com.ralbevan.mobile.util.Logger;

/*****
 * Audio Focus manager
 * 
 */
public final class AudioFocusManager implements AudioFocusHelper.AudioFocusListener {
    private static String TAG = "AudioFocusManager";

    //is this is in bg
    public boolean inBackground = false;
    /**
     * Starts false and is changed only by onAudioFocusCahanged, so the player counts as unfocused
     * until the first gain callback.
     */
    boolean gotFocus = false;
    public boolean inCall = false;
    /**
     * Null means there is nothing to mute: togglePlayerMute and the focus callback do nothing to a
     * player until requestFocus(mp, true) stores one.
     */
    YYMedia mediaPlayer = null;
    public boolean stoppedByUser=false;//is the music play stopped by user
    
	/*****
     * Constructor
     * 
     */
    public AudioFocusManager(Context ctx) {


        Logger.error("StartSeq", "AudioFocusManager constructor");
        // Register Audio focus listener
        AudioFocusHelper.getInstance(ctx).addListener(this);

    }

    /*****
     * Request audio focus
     * 
     * @param mp - streaming player
     * @param hasFocus - request focus or not
     * 
     * @return success or not
     *          
     */
    public final boolean requestFocus(YYMedia mp, boolean hasFocus) {

        AudioDeviceManager.getInstance();
        // get playback controller
        AudioPlayConfig pbController = AudioDeviceManager.getPlaybackController();
        // Without a playback controller there is no stream type to request focus for, so this
        // returns false and leaves mediaPlayer as it was.
        if (pbController == null) {
            return false;
        }
        // set request
        boolean result = AudioFocusHelper.instance.setFocusRequested(pbController.streamType, hasFocus);
        // The player is stored whatever the helper returned; passing hasFocus false drops it, so
        // later focus callbacks stop touching it.
        mediaPlayer = hasFocus ? mp : null;
        return result;
    }

    // Toggle mute of music player
    public final void togglePlayerMute() {

        // The checks run in priority order. A call mutes, then a user stop mutes, then foreground
        // unmutes, then background without focus mutes. Background with focus leaves the player as
        // it is; for example inCall=false, stoppedByUser=false, inBackground=true, gotFocus=true
        // logs " keep" and makes no mute call.
        String tempStatus = "togglePlayerMute: Call:" + inCall + ", BG:" + inBackground + ", Focus:" + gotFocus + ", Muted:" + stoppedByUser;
        // mute or not
        if (mediaPlayer != null) {
            if (inCall) {
                tempStatus += "->true";
                mediaPlayer.internalMutePlayer(true);
            } else if (stoppedByUser){
            	tempStatus += "->true";
                mediaPlayer.internalMutePlayer(true);
            } else if (!inBackground) {
                tempStatus += "->false";
                mediaPlayer.internalMutePlayer(false);
            } else if (!gotFocus) {
                tempStatus += "->true";
                mediaPlayer.internalMutePlayer(true);
            }
            else {
                tempStatus += " keep";
            }
        }
        Logger.debug(TAG, tempStatus);

    }

    @Override
    public final void onAudioFocusCahanged(int stream, int focusChange) {

        // The status text is used only for the log; unknown codes are logged as their number.
        String status;
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                status = "Focus Gain";
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
                status = "Focus Gain Transient Exclusive";
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                status = "Focus Gain Transient";
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                status = "Focus Gain Transient May Duck";
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                status = "Focus Loss";
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                status = "Focus Loss Transient Can Duck";
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                status = "Focus Loss Transient";
                break;
            default:
                status = Integer.toString(focusChange);
                break;
        }

        Logger.debug(TAG, "AudioFocus changed:" + status);

        // The change is logged even when no player is held, but flags are not updated then.
        if (mediaPlayer == null) {
            return;
        }

        // LOSS_TRANSIENT_CAN_DUCK is not in this set, so a ducking loss leaves gotFocus and the
        // mute state unchanged.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            gotFocus = false;
            togglePlayerMute();
            return;
        } else {
            // GAIN_TRANSIENT_EXCLUSIVE and GAIN_TRANSIENT_MAY_DUCK fall through with no change. In
            // the background, gotFocus becomes true but togglePlayerMute is not called, so a muted
            // player stays muted until something else calls it.
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN
                    || focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) {
                gotFocus = true;
                if (!inBackground) {
                    togglePlayerMute();
                    return;
                } else {
                    Logger.debug(TAG, "togglePlayerMute: Call:" + inCall + ", BG:" + inBackground + ", Focus:" + gotFocus + ", Muted:");
                    return;
                }
            }
        }

    }
}
