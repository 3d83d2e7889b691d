/*
 * Tracks the wired headset plug state and pushes it into AudioParams as headset status 0 (none), 1
 * (no mic) or 2 (with mic). After each state change it asks AudioDeviceManager to re-apply the
 * speaker setting. registerHeadsetReceiver must be called first. It registers the receiver for
 * ACTION_HEADSET_PLUG and reads the intent that registerReceiver returns, to set the state at
 * once. After that the receiver callback rewrites the public fields and the status on each plug or
 * unplug broadcast.
 */
package com.ralbevan.mobile.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.ralbevan.mobile.util.Logger;

/*****
 * Headset plug detection
 * 
 */
public final class HeadsetDetector {

    public static String TAG = "AudioHeadsetDetector";

    public Context context;                    // context used to register the receiver

    /**
     * Both stay -1 until registration or a broadcast sets them; the two query methods treat -1
     * like 0, as no headset or no mic.
     */
    public int headsetState = -1;              // headset plug state
    public int headsetHasMic = -1;             // if this headset has mic 
    public boolean receiverRegistered = false; // headset receiver registered yet
    public String headsetName = "";            // Headset name reported by the broadcast

    private boolean shouldRegister = false;
    private AudioManager audioManager;         // audio manager

    // Constructor
    public HeadsetDetector(Context ctx) {

        Logger.error("StartSeq", "AudioHeadsetDetector constructor");

        // save context, get audiomanager
        context = ctx;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    // headset plug state receiver
    public BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction() == Intent.ACTION_HEADSET_PLUG) {
                // Broadcasts without a state extra are ignored entirely, so no fields change and
                // no speaker update runs.
                if (intent.hasExtra("state")) {
                    // get state
                    headsetState = intent.getIntExtra("state", -1);
                    AudioParams params = AudioParams.inst();
                    // Any state other than 1 counts as an unplug, so it clears the fields and sets
                    // status 0.
                    if (headsetState == 1) {
                        // plug event
                        headsetHasMic = intent.getIntExtra("microphone", -1);
                        // If the broadcast has no name extra this is null, and the log lines then
                        // print "null".
                        headsetName = intent.getStringExtra("name");
                        // Configure headset status
                        if (headsetHasMic == 1) {
                            // headset with mic
                            params.setHeadsetStatus(2);

                        } else {
                            // headset without mic
                            params.setHeadsetStatus(1);
                        }

                        Logger.warn(TAG, "Headset \"" + headsetName + "\" with" + (headsetHasMic == 1 ? "" : "out") + " mic has just been pluged in");
                    } else
                    {
                        // unplug event
                        Logger.warn(TAG, "Headset \"" + headsetName + "\" with" + (headsetHasMic == 1 ? "" : "out") + " mic has just been unpluged");
                        //Clear headset parameters
                        headsetState = 0;
                        // These resets run after the unplug log above, so that message still shows
                        // the mic and name from the earlier plug event.
                        headsetHasMic = 0;
                        headsetName = "";
                        // Configure headset status
                        params.setHeadsetStatus(0);

                    }
                    // Log
                    Logger.debug(TAG, "mHeadsetState=" + headsetState + ", mHeadsetHasMic=" + headsetHasMic + ", mHeadsetName=" + headsetName);
                    // re-apply the speaker setting for the new headset state
                    if (AudioDeviceManager.getInstance() != null) {
                        // The speaker setting is re-applied after every plug or unplug, so routing
                        // follows the new headset status set just above.
                        AudioDeviceManager.getInstance().changeSpeakerType();
                    }
                }
            }

        }
    };

    // register headset plug receiver
    public final int registerHeadsetReceiver() {
        Logger.verbose(TAG, "registerHeadsetPlugReceiver()");
        // Any exception during registration makes this return -1. It returns 0 on success and also
        // when already registered, because that call changes nothing.
        try {
            AudioParams params = AudioParams.inst();
            // Guards against registering the same receiver twice; the flag is never reset here.
            if (!receiverRegistered) {
                // register headset plug boardcast
                IntentFilter filter;
                filter = new IntentFilter();
                filter.addAction(Intent.ACTION_HEADSET_PLUG);
                // For a sticky broadcast such as ACTION_HEADSET_PLUG, registerReceiver returns the
                // last one sent, or null if none was sent. Missing extras default to 0 here, not
                // -1 as in the receiver.
                Intent headsetPlugIntent = context.registerReceiver(headsetReceiver, filter);
                receiverRegistered = true;
                if (headsetPlugIntent != null) {
                    headsetState = headsetPlugIntent.getIntExtra("state", 0);
                    headsetHasMic = headsetPlugIntent.getIntExtra("microphone", 0);
                    headsetName = headsetPlugIntent.getStringExtra("name");
                    if (headsetState == 1) {

                        Logger.warn(TAG, "Headset \"" + headsetName + "\" with" + (headsetHasMic == 1 ? "" : "out") + " mic is already pluged in");
                        // Configure headset status
                        if (headsetHasMic == 1) {
                            // headset with mic
                            params.setHeadsetStatus(2);
                        } else {
                            // headset without mic
                            params.setHeadsetStatus(1);
                        }

                    }
                }
                // This covers both a null intent, where headsetState stays at its earlier value
                // (-1 on first use), and a reported state of 0. Either way the status becomes 0.
                if (headsetState != 1) {
                    //Set headset status
                    params.setHeadsetStatus(0);
                    Logger.warn(TAG, "No headset detected");
                }
            }

        } catch (Exception e) {
            Logger.error(TAG, "registerHeadsetPlugReceiver error");
            return -1;
        }
        return 0;
    }

    // check if headset has plugged
    public final boolean isHeadsetPlugged() {
        // Only a positive state counts, so the initial -1 and the unplugged 0 both return false.
        if (headsetState > 0) {
            return true;
        }
        return false;
    }

    // check if headset plugged has mic
    public final boolean hasHeadsetMic() {
        if (headsetHasMic > 0) {
            return true;
        }
        return false;
    }

}
