/*
 * Keeps Android audio routing for the media SDK in step with plugged headsets, Bluetooth, USB
 * audio devices and call or karaoke state. The constructor builds six shared static helpers
 * (capture, playback, volume, focus, stream config, headset detection) and registers itself as the
 * process-wide instance. An AudioRouteThread polls every two seconds. On each pass,
 * resolveRouteState picks the output and input devices, stream, mode and rates, and applyRoute
 * pushes any differences into AudioManager, the two controllers and AudioParams, with a Bluetooth
 * SCO attempt when a Bluetooth headset is chosen. setMicMuted, enableInteractive and
 * applyDelayedSpeakerChange cut that wait short through changeSpeakerType. notifyRecorderStatus
 * forwards recorder status to a listener but holds the first error back for ten seconds.
 */
package com.ralbevan.mobile.audio;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.ralbevan.mobile.audio.cap.AudioRecordConfig;
import com.ralbevan.mobile.audio.render.AudioPlayConfig;
import com.ralbevan.mobile.mediasdk.YYMedia;
import com.ralbevan.mobile.mediasdk.YYMediaInterface;
import com.ralbevan.mobile.util.AppType;
import com.ralbevan.mobile.util.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Most state lives in public mutable fields that the route thread reads without locking. Only
 * errorPending and recorderErrorFlag are guarded, by synchronizing on the instance.
 */
public final class AudioDeviceManager {
    public boolean started = false;
    public boolean karaokeEnabled = false;
    public boolean karaokeHost = false;
    public boolean karaokeAudience = false;
    /**
     * Starts true, so a first setMicMuted(true) changes nothing and only logs.
     */
    public boolean muted = true;
    public boolean routeLocked = false;
    public boolean speakerForced = false;
    public boolean interactive = false;
    public boolean isCaller = false;
    public boolean callAccepted = false;
    public boolean echoCancelOn = false;
    public boolean isGroupCall = false;
    public boolean initiated = false;
    public boolean callerSet = false;
    public boolean sessionActive = false;
    public boolean useDefaultRoute = true;
    public boolean routeOverridden = false;
    public boolean earPhoneSupport = false;
    public boolean inSystemCall = false;
    public boolean playerMutedByUser = false;

    /**
     * Every constructor call assigns this, so the most recently built manager is the one
     * getInstance and the static route helpers see.
     */
    public static AudioDeviceManager instance = null;
    public static String logTag = "AudioDeviceManager";

    /**
     * Code reported to connectionStatusListener in place of status 912 while errorPending is still
     * true.
     */
    private final int AUDIO_AVAILABLE_KEY = 919;

    /**
     * In milliseconds. A held-back recorder error is re-reported after 10 000 ms, and
     * AudioRouteThread re-checks the route every 2 000 ms.
     */
    private final int REINIT_AUDIO_DELAY = 10 * 1000;
    private final int AUDIO_ROUTE_CHECK_DELAY = 2 * 1000;

    public Context context;
    public AudioManager audioManager;
    private Handler mainHandler;

    public boolean recorderStarted = false;
    public boolean playerStarted = false;
    public boolean released = false;

    public AudioRouteThread routeThread;

    /* controllers */
    public static AudioRecordConfig captureController = null;
    /**
     * These are static, so all instances share them and each constructor call replaces all six.
     */
    public static AudioPlayConfig playbackController = null;
    public static AudioVolumeController volumeController = null;
    public static AudioFocusManager audioSessionHelper = null;
    public static AudioStreamConfig karaokeState = null;
    public static HeadsetDetector headsetState = null;

    /**
     * Boxed flag read under the instance lock. It starts TRUE so the first 912 is held back, and
     * in this class only the delayed runnable in notifyRecorderStatus sets it false.
     */
    private Boolean errorPending = Boolean.TRUE;
    private boolean recorderErrorFlag = false;

    public boolean autoRouteEnabled = true;
    public boolean micOn = false;
    public boolean routingDisabled = false;
    public boolean wiredPreferred = false;

    public volatile AppType appType = AppType.Unknown;
    private volatile YYMediaInterface mediaInterface = null;

    public volatile boolean audioRouteReady = true;

    public volatile boolean capturePermitted = true;

    public boolean stereoEnabled = false;

    public YYMedia.OnMediaConnectionStatusListener connectionStatusListener = null;

    public BluetoothController bluetoothController = null;

    /**
     * Holds every key/value pair passed to updateKaraokeState, not just the decoded key; a
     * repeated key keeps its last value.
     */
    public HashMap<Integer, Integer> deviceSettings = new HashMap<>();

    private volatile int pendingRecorderStatus = 0;

    private volatile boolean threadRunning = false;

    private boolean firstRoute = true;

    /**
     * Must run before any static accessor, resolveRouteState or refreshRouteState, because those
     * read instance and the static helpers without null checks. The handler is bound to the main
     * looper, so the delayed recorder-error report runs on the main thread.
     */
    public AudioDeviceManager(Context paramContext) {
        Logger.error("StartSeq", "AudioDeviceManager constructor");
        Logger.verbose(logTag, "ADM constructing. 160725 allinone lianmai");
        context = paramContext;
        captureController = new AudioRecordConfig(context);
        playbackController = new AudioPlayConfig(context);
        volumeController = new AudioVolumeController(context);
        audioSessionHelper = new AudioFocusManager(context);
        karaokeState = new AudioStreamConfig(context);
        headsetState = new HeadsetDetector(context);
        this.audioManager = ((AudioManager)context.getSystemService(Context.AUDIO_SERVICE));
        this.mainHandler = new Handler(context.getMainLooper());

        instance = this;
    }

    public static AudioRecordConfig getCaptureController() {
        return captureController;
    }

    public static AudioPlayConfig getPlaybackController() {
        return playbackController;
    }

    public static AudioVolumeController getVolumeController() { return volumeController; }

    public static AudioStreamConfig getKaraokeState() { return  karaokeState; }

    public static AudioFocusManager getAudioSessionHelper() { return audioSessionHelper; }

    /**
     * When no manager has been built this only logs a warning and returns null, so callers must
     * check the result.
     */
    public static AudioDeviceManager getInstance() {
        if(instance == null) {
            Logger.warn(logTag, "Warning! AudioDeviceManager has no instance!");
        }

        return instance;
    }

    /**
     * This runs once per echoCancelOn change from false to true, and only while playback is
     * looping. It re-routes when isCaller is false, or during karaoke.
     */
    public void applyDelayedSpeakerChange() {
        // The method sets echoCancelOn itself, so later calls do nothing until other code clears
        // it. A caller with isCaller true who is not in karaoke only gets the flag set and no
        // re-route.
        if (!echoCancelOn && playbackController.looping) {
            echoCancelOn = true;
            if (!isCaller) {
                Logger.warn(AudioDeviceManager.logTag, "As an answerer, launch delayed changeSpeakerType() when call accepted");
                changeSpeakerType();
            } else if (karaokeAudience || karaokeHost) {
                Logger.warn(AudioDeviceManager.logTag, "Karaoking, launch delayed changeSpeakerType() when call accepted");
                changeSpeakerType();
            }
        }
    }

    /**
     * The audio mode is reset to MODE_NORMAL for every status before anything else, including
     * statuses that are later rewritten.
     */
    public void notifyRecorderStatus(int paramInt) {
        Logger.error(logTag, "notifyAudioRecorderStatus state=" + paramInt);
        if (audioManager != null) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
        synchronized (AudioDeviceManager.this) {
            // While errorPending is true, status 912 is swallowed: the listener gets 919 now, and
            // a runnable 10 s later clears the flags and calls this method again with 912, which
            // then passes straight through. Each 912 arriving inside that window schedules its own
            // delayed call.
            if ((AudioDeviceManager.this.errorPending) && (paramInt == 912)) {
                AudioDeviceManager.this.recorderErrorFlag = true;
                AudioDeviceManager.this.mainHandler.postDelayed(new Runnable() {
                    public void run() {
                        synchronized (AudioDeviceManager.this) {
                            AudioDeviceManager.this.errorPending = Boolean.valueOf(false);
                            AudioDeviceManager.this.recorderErrorFlag = false;
                        }
                        Logger.error(logTag, "10s timeout after error notified.");
                        AudioDeviceManager.this.notifyRecorderStatus(912);
                    }
                }, REINIT_AUDIO_DELAY);
                paramInt = AUDIO_AVAILABLE_KEY;
            }
        }
        // The listener receives the possibly rewritten code; with no listener set, the status is
        // only logged.
        if (connectionStatusListener != null) {
            connectionStatusListener.onMediaConnectionStatusChange(paramInt);
        }
    }

    /**
     * Walks both arrays in step and stops at the shorter length. Only key 0x85 is decoded into
     * karaokeState; its value packs four decimal digits, each selecting a group of fields. For
     * example, 1325 gives units 5 (speaker on, SCO and wired off), tens 2 (bluetoothScoStreamType
     * 2, legacyStreamType 0), hundreds 3 (bluetoothStreamTypeNew 3, legacyStreamTypeNew 0) and
     * thousands 1 (both High fields 0).
     */
    public void updateKaraokeState(int[] keys, int[] values) {
        for (int i = 0; i < keys.length && i < values.length; ++i) {
            if (keys[i] == 0x85) {
                AudioStreamConfig tempAudioState = karaokeState;
                int state = values[i];
                // A negative value skips digit decoding entirely and only turns off SCO and
                // speaker output; wired and earpiece flags stay as they were.
                if (state < 0) {
                    tempAudioState.bluetoothScoEnabled = false;
                    tempAudioState.speakerOutputEnabled = false;
                } else {
                    // The units digit sets the output-enable flags. A zero digit, here and in
                    // every later digit, leaves its fields unchanged.
                    int divisor1 = state % 10;
                    if (divisor1 != 0) {
                        switch (divisor1) {
                            // Digit 9 is the only case that touches earpieceEnabled, and it only
                            // clears it; no case in this method sets it true.
                            case 9:
                                tempAudioState.speakerOutputEnabled = false;
                                tempAudioState.bluetoothScoEnabled = false;
                                tempAudioState.wiredHeadsetEnabled = false;
                                tempAudioState.earpieceEnabled = false;
                                break;
                            case 8:
                                tempAudioState.speakerOutputEnabled = false;
                                tempAudioState.bluetoothScoEnabled = false;
                                tempAudioState.wiredHeadsetEnabled = false;
                                break;
                            case 7:
                                tempAudioState.speakerOutputEnabled = true;
                                tempAudioState.bluetoothScoEnabled = true;
                                tempAudioState.wiredHeadsetEnabled = false;
                                break;
                            case 6:
                                tempAudioState.speakerOutputEnabled = false;
                                tempAudioState.bluetoothScoEnabled = true;
                                tempAudioState.wiredHeadsetEnabled = false;
                                break;
                            case 5:
                                tempAudioState.speakerOutputEnabled = true;
                                tempAudioState.bluetoothScoEnabled = false;
                                tempAudioState.wiredHeadsetEnabled = false;
                                break;
                            case 4:
                                tempAudioState.speakerOutputEnabled = false;
                                tempAudioState.bluetoothScoEnabled = false;
                                tempAudioState.wiredHeadsetEnabled = true;
                                break;
                            case 3:
                                tempAudioState.speakerOutputEnabled = true;
                                tempAudioState.bluetoothScoEnabled = true;
                                tempAudioState.wiredHeadsetEnabled = true;
                                break;
                            case 2:
                                tempAudioState.speakerOutputEnabled = false;
                                tempAudioState.bluetoothScoEnabled = true;
                                tempAudioState.wiredHeadsetEnabled = true;
                                break;
                            case 1:
                                tempAudioState.speakerOutputEnabled = true;
                                tempAudioState.bluetoothScoEnabled = false;
                                tempAudioState.wiredHeadsetEnabled = true;
                                break;
                        }

                    }

                    // The tens digit picks the bluetoothScoStreamType and legacyStreamType pair
                    // from the values 0, 2 and 3, in nine combinations.
                    int divisor10 = state / 10;
                    int divisor2 = divisor10 % 10;
                    if (divisor2 != 0) {
                        switch (divisor2) {
                            case 9:
                                tempAudioState.bluetoothScoStreamType = 3;
                                tempAudioState.legacyStreamType = 3;
                                break;
                            case 8:
                                tempAudioState.bluetoothScoStreamType = 2;
                                tempAudioState.legacyStreamType = 3;
                                break;
                            case 7:
                                tempAudioState.bluetoothScoStreamType = 0;
                                tempAudioState.legacyStreamType = 3;
                                break;
                            case 6:
                                tempAudioState.bluetoothScoStreamType = 3;
                                tempAudioState.legacyStreamType = 2;
                                break;
                            case 5:
                                tempAudioState.bluetoothScoStreamType = 2;
                                tempAudioState.legacyStreamType = 2;
                                break;
                            case 4:
                                tempAudioState.bluetoothScoStreamType = 0;
                                tempAudioState.legacyStreamType = 2;
                                break;
                            case 3:
                                tempAudioState.bluetoothScoStreamType = 3;
                                tempAudioState.legacyStreamType = 0;
                                break;
                            case 2:
                                tempAudioState.bluetoothScoStreamType = 2;
                                tempAudioState.legacyStreamType = 0;
                                break;
                            case 1:
                                tempAudioState.bluetoothScoStreamType = 0;
                                tempAudioState.legacyStreamType = 0;
                                break;
                        }
                    }

                    // The hundreds digit only recognises 1, 3, 4 and 7; any other non-zero digit
                    // leaves the New stream types as they were.
                    int divisor20 = divisor10 / 10;
                    int divisor3 = divisor20 % 10;
                    if (divisor3 != 0) {
                        switch (divisor3) {
                            case 7:
                                tempAudioState.bluetoothStreamTypeNew = 0;
                                tempAudioState.legacyStreamTypeNew = 3;
                                break;
                            case 4:
                                tempAudioState.bluetoothStreamTypeNew = 3;
                                tempAudioState.legacyStreamTypeNew = 3;
                                break;
                            case 3:
                                tempAudioState.bluetoothStreamTypeNew = 3;
                                tempAudioState.legacyStreamTypeNew = 0;
                                break;
                            case 1:
                                tempAudioState.bluetoothStreamTypeNew = 0;
                                tempAudioState.legacyStreamTypeNew = 0;
                                break;
                        }
                    }

                    // The thousands digit only recognises 1, 3, 7 and 9. Digits beyond the
                    // thousands are ignored.
                    int divisor30 = divisor20 / 10;
                    int divisor4 = divisor30 % 10;
                    if (divisor4 != 0) {
                        switch (divisor4) {
                            case 9:
                                tempAudioState.bluetoothStreamTypeHigh = 3;
                                tempAudioState.streamTypeHigh = 3;
                                break;
                            case 7:
                                tempAudioState.bluetoothStreamTypeHigh = 0;
                                tempAudioState.streamTypeHigh = 3;
                                break;
                            case 3:
                                tempAudioState.bluetoothStreamTypeHigh = 3;
                                tempAudioState.streamTypeHigh = 0;
                                break;
                            case 1:
                                tempAudioState.bluetoothStreamTypeHigh = 0;
                                tempAudioState.streamTypeHigh = 0;
                                break;
                        }
                    }
                }
            }

            // Stored for every key, decoded or not, so describeSettings reflects the raw input.
            deviceSettings.put(keys[i], values[i]);
        }
    }

    /**
     * Builds "key:K->V; " for each entry in HashMap iteration order, for example "key:133->1325;
     * ". An empty map gives an empty string.
     */
    String describeSettings() {
        String description = "";
        Iterator iterator = deviceSettings.entrySet().iterator();

        while(iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();
            description =  description + "key:" + entry.getKey() + "->" + entry.getValue()  + "; ";
        }
        return description;
    }

    /**
     * Re-routing happens only when the value actually changes and a karaoke role is active; the
     * log line is written on every call.
     */
    public void setMicMuted(boolean state) {
        if (this.muted != state) {
            this.muted = state;
            if (karaokeHost || karaokeAudience) {
                changeSpeakerType();
            }
        }

        Logger.error(logTag, "muteMe: " + state);
    }

    /**
     * Resolves no route here. It only wakes the route thread out of its two-second sleep so the
     * next pass re-resolves at once. When the thread is busy rather than sleeping, the change is
     * picked up on its next pass.
     */
    public void changeSpeakerType() {
        Logger.verbose(logTag, "Change speaker type");
        if (AudioDeviceManager.this.started == false) {
            Logger.warn(AudioDeviceManager.logTag, "AudioDeviceManager not started.");
            return;
        }

        /* force wake up */
        if (routeThread != null) {
            routeThread.interruptIfSleeping();
        }
    }

    /**
     * Models listed in communicationModels never use communication mode. For other models, a
     * non-zero communicationOverride decides alone (positive means yes, negative means no);
     * otherwise forceCommunication, or a karaoke host in a GroupBroadcast app, turns it on.
     */
    public boolean isCommunicationModeUsed() {
        boolean isModelCommunication = !communicationModels.contains(Build.MODEL);
        if (communicationOverride != 0) {
            boolean isOverride = (this.communicationOverride > 0) && (isModelCommunication);
            return isOverride;
        } else {
            boolean useCommunication = ((this.forceCommunication) || ((this.appType == AppType.GroupBroadcast) && (karaokeHost))) && (isModelCommunication);
            return useCommunication;
        }
    }

    /**
     * Exact Build.MODEL strings that are excluded from communication mode.
     */
    public static final HashSet<String> communicationModels = new HashSet<>();

    static {
        communicationModels.add("Pixel 3");
    }

    public boolean forceCommunication = false;
    public int communicationOverride = 0;

    /**
     * Fills paramTrax in place, applies it to playback part-way through and to capture at the end,
     * and returns the same object. paramBoolean lets a connected Bluetooth headset be chosen
     * (device 4) for both output and input. For example, with a wired headset that has a mic,
     * speakerphone off and no forced speaker, output and input both come out as 2, or input 6 if a
     * USB audio device is found.
     */
    private static AudioConfig resolveRouteState(AudioConfig paramTrax, boolean paramBoolean) {
        AudioDeviceManager device = AudioDeviceManager.getInstance();
        AudioStreamConfig karaoke = AudioDeviceManager.karaokeState;
        BluetoothController bluetooth = device.bluetoothController;

        // Output priority: wired headset with mic (2), Bluetooth headset if allowed (4), A2DP when
        // earpieceEnabled (5), wired headset without mic (3), then speaker (0) or 1.
        if (headsetState.isHeadsetPlugged() && headsetState.hasHeadsetMic()) {
            paramTrax.outputDevice = 2;
        } else if (paramBoolean && bluetooth != null && bluetooth.isHeadsetConnected()) {
            paramTrax.outputDevice = 4;
        } else if (karaoke.earpieceEnabled && bluetooth != null && bluetooth.isA2dpConnected()) {
            paramTrax.outputDevice = 5;
        } else if (headsetState.isHeadsetPlugged() && !headsetState.hasHeadsetMic()) {
            paramTrax.outputDevice = 3;
        } else if ((playbackController.audioManager.isSpeakerphoneOn()) && (!device.wiredPreferred) || (!device.wiredPreferred) || (playbackController.audioManager.isSpeakerphoneOn())) {
            paramTrax.outputDevice = 0;
        } else {
            paramTrax.outputDevice = 1;
        }

        // forceSpeaker overrides every device choice above, including headsets.
        if (playbackController.forceSpeaker) {
            paramTrax.outputDevice = 0; // forced speaker output
        }
        // The value stored in bitsPerSample is what applyRoute passes to the AudioManager
        // stream-volume calls.
        paramTrax.streamType = AudioPlayConfig.resolveStreamType(paramTrax.outputDevice);
        paramTrax.bitsPerSample = AudioPlayConfig.selectOrDefault(paramTrax.outputDevice, paramTrax.streamType);
        int channelConfig = playbackController.channelConfig;
        // In communication mode, channel config 4 replaces the playback controller's own setting.
        if (AudioDeviceManager.getInstance().isCommunicationModeUsed()) {
            channelConfig = 4;
        }
        paramTrax.outputChannels = channelConfig;

        // Bluetooth headset output (4) is pinned to 8000 Hz; every other device uses the playback
        // controller's rate.
        switch (paramTrax.outputDevice) {
            case 4:
                paramTrax.outputSampleRate = 8000;
                break;
            default:
                paramTrax.outputSampleRate = playbackController.sampleRate;
        }

        // Playback gets the output choice before input is resolved, so a later routeLocked change
        // by updateRouteState does not reach the controller here.
        playbackController.applyParams(paramTrax);

        AudioDeviceManager resolvedLocal = AudioDeviceManager.getInstance();
        AudioStreamConfig resolvedKaraoke = AudioDeviceManager.karaokeState;
        BluetoothController resolvedListener = resolvedLocal.bluetoothController;
        HeadsetDetector resolverBT = headsetState;

        boolean isCommunicationModeUsed = false;

        // When speakerphone is on, input is always 0. Otherwise it follows the same order as
        // output, except that a wired headset without a mic gives 1.
        if (!captureController.audioManager.isSpeakerphoneOn()) {
            if ((resolverBT.isHeadsetPlugged()) && (resolverBT.hasHeadsetMic())) {
                paramTrax.inputDevice = 2;
            } else if ((paramBoolean) && (resolvedListener != null) && (resolvedListener.isHeadsetConnected())) {
                paramTrax.inputDevice = 4;
            } else if ((resolvedKaraoke.earpieceEnabled) && (resolvedListener != null) && (resolvedListener.isA2dpConnected())) {
                // The A2DP case forces MODE_NORMAL and sets this local flag, which keeps the mode
                // lookup further down from overwriting it.
                isCommunicationModeUsed = true;
                paramTrax.mode = AudioManager.MODE_NORMAL;
                paramTrax.inputDevice = 0;
            } else if ((resolverBT.isHeadsetPlugged()) && (!resolverBT.hasHeadsetMic())) {
                paramTrax.inputDevice = 1;
            } else {
                paramTrax.inputDevice = 0;
            }
        } else {
            paramTrax.inputDevice = 0;
        }

        // Looks for a USB device that exposes an audio streaming interface; the search runs only
        // while captureController.enabled is set.
        boolean usbAudioPresent = false;
        UsbManager manager = (UsbManager) captureController.context.getSystemService(Context.USB_SERVICE);
        if (manager != null) {
            HashMap<String, UsbDevice> devices = manager.getDeviceList();
            if (devices != null) {
                Iterator<UsbDevice> iterator = devices.values().iterator();
                // The outer loop ends at the first match. With capture disabled the loop never
                // runs, so usbAudioConnected is set false.
                while (!usbAudioPresent && captureController.enabled && iterator.hasNext()) {
                    UsbDevice device2 = iterator.next();
                    for (int i = 0; i < device2.getInterfaceCount(); i++) {
                        UsbInterface interface2 = device2.getInterface(i);
                        int clazz = interface2.getInterfaceClass();
                        int subclass = interface2.getInterfaceSubclass();
                        // audio class, streaming subclass
                        if (clazz == 1 && subclass == 2) {
                            usbAudioPresent = true;
                            break;
                        }
                    }
                }
            }
        }
        captureController.usbAudioConnected = usbAudioPresent;
        // A USB audio device overrides whatever input device was chosen above.
        if (usbAudioPresent) {
            paramTrax.inputDevice = 6;
        }

        // Input-dependent values all come from the chosen input device; channelCount is filled
        // from resolveAudioSource as written.
        if (!isCommunicationModeUsed) {
            paramTrax.mode = AudioRecordConfig.resolveAudioFormat(paramTrax.inputDevice);
        }

        paramTrax.inputSampleRate = AudioRecordConfig.resolveSampleRate(paramTrax.inputDevice);
        paramTrax.inputChannels = AudioRecordConfig.resolveChannelConfig(paramTrax.inputDevice);
        paramTrax.channelCount = AudioRecordConfig.resolveAudioSource(paramTrax.inputDevice);
        captureController.applySettings(paramTrax);
        return paramTrax;
    }

    /**
     * Re-resolves and applies with a Bluetooth headset allowed. It does not change speakerphone,
     * mode or SCO, and it does not honour routeLocked; those steps happen only in the route
     * thread.
     */
    public static void refreshRouteState() {
        AudioConfig params = new AudioConfig();
        resolveRouteState(params, true);
        playbackController.applyParams(params);
        captureController.applySettings(params);
    }

    /**
     * Marks the Bluetooth controller with skipScoDelay, then asks the thread to stop and
     * interrupts it even when it is not sleeping. It waits up to one second and ignores any join
     * failure. The reference is dropped even if the thread is still running.
     */
    public void stopRouteThread() {
        if (this.routeThread != null) {
            // A thread that already stopped on its own has set stopRequested, so only the
            // reference is cleared.
            if (!this.routeThread.stopRequested) {
                if (bluetoothController != null) {
                    bluetoothController.skipScoDelay = true;
                }
                this.routeThread.stopRequested = true;
                this.routeThread.interrupt();
                try {
                    this.routeThread.join(1000L);
                } catch (Exception localException) {
                }
            }
            this.routeThread = null;
        }
    }

    /**
     * Decides whether a Bluetooth headset may be chosen: auto routing must be on, and either the
     * recorder is looping or micOn is set.
     */
    public boolean isMicRouteNeeded() {
        if ((this.autoRouteEnabled) && ((captureController.looping) || (this.micOn))) {
            return true;
        }

        return false;
    }

    /**
     * Does nothing before a manager exists. interactive gates the system-volume sync in the route
     * thread, and the wake-up makes that take effect without waiting for the next two-second pass.
     */
    public static void enableInteractive(boolean paramBoolean) {
        if (instance != null) {
            AudioDeviceManager localAudioRouteController = instance;
            Logger.debug(logTag, "enableInteractive " + paramBoolean);
            localAudioRouteController.interactive = paramBoolean;
            localAudioRouteController.changeSpeakerType();
        }
    }

    /**
     * When routeLocked is set, outputDevice becomes -1, the same marker run() uses for "nothing
     * applied yet". Once copied into oldParams, it stops applyRoute from carrying volume over on
     * the next change.
     */
    private void updateRouteState(AudioConfig params, boolean micRouteNeeded) {
        resolveRouteState(params, micRouteNeeded);
        if (this.routeLocked) {
            params.outputDevice = -1;
        }
    }

    /**
     * Only the parts that changed are pushed: output side (volume, speakerphone, playback, route
     * notifications, stereo, OpenSL stream), then capture, then mode. The caller copies newParams
     * into oldParams afterwards.
     */
    private void applyRoute(AudioConfig oldParams, AudioConfig newParams) {
        // A speakerphone state that disagrees with the wanted output also counts as a change, so a
        // route altered behind this code's back is restored.
        if ((AudioPlayConfig.paramsDiffer(oldParams, newParams)) || ((newParams.outputDevice == 0) != this.audioManager.isSpeakerphoneOn())) {
            if ((oldParams.outputDevice != -1) && (oldParams.streamType != newParams.streamType)) {
                // Keeps the same fraction of the maximum across a stream change. For example, 5 of
                // 7 on the old stream with a new maximum of 15 gives 5/7*15 = 10.7, truncated to
                // 10.
                int volume = (int)(1.0F * this.audioManager.getStreamVolume(oldParams.bitsPerSample) / this.audioManager.getStreamMaxVolume(oldParams.bitsPerSample) * this.audioManager.getStreamMaxVolume(newParams.bitsPerSample));
                // A volume of 0 is raised to 1 so that switching streams never silences output.
                if (volume <= 0) {
                    volume = 1;
                }
                AudioParams.inst().resetExtraVol();
                this.audioManager.setStreamVolume(newParams.bitsPerSample, volume, 0);
            }
            if ((newParams.outputDevice == 0) != this.audioManager.isSpeakerphoneOn()) {
                this.audioManager.setSpeakerphoneOn(newParams.outputDevice == 0);
            }
            playbackController.applyParams(newParams);
            // Route notices are sent only when the device changes. Devices 0 to 5 map to
            // AudioParams routes 1, 0, 3, 3, 2, 4 and to listener codes 3, 1, 0, 0, 5, 5; -1 and
            // any other value send nothing.
            if (oldParams.outputDevice != newParams.outputDevice) {
                AudioPlayConfig playback = playbackController;
                AudioParams params = AudioParams.inst();
                if (params != null) {
                    switch (newParams.outputDevice) {
                        case 0:
                            params.changeAudioOutRoute(1);
                            if (playback.routeChangeListener != null) {
                                playback.routeChangeListener.onAudioRouteChanged(3);
                            }
                            break;
                        case 1:
                            params.changeAudioOutRoute(0);
                            if (playback.routeChangeListener != null) {
                                playback.routeChangeListener.onAudioRouteChanged(1);
                            }
                            break;
                        case 2:
                        case 3:
                            if (playback.routeChangeListener != null) {
                                playback.routeChangeListener.onAudioRouteChanged(0);
                            }
                            params.changeAudioOutRoute(3);
                            break;
                        case 4:
                            if (playback.routeChangeListener != null) {
                                playback.routeChangeListener.onAudioRouteChanged(5);
                            }
                            params.changeAudioOutRoute(2);
                            break;
                        case 5:
                            if (playback.routeChangeListener != null) {
                                playback.routeChangeListener.onAudioRouteChanged(5);
                            }
                            params.changeAudioOutRoute(4);
                            break;
                        default:
                            break;
                    }
                }
            }
            // The stereo flag is pushed to the media interface only when the channel config
            // changed and an interface is set.
            if ((oldParams.outputChannels != newParams.outputChannels) && (this.mediaInterface != null)) {
                this.mediaInterface.setStereoPlayer(playbackController.isStereo());
            }
            // The OpenSL stream type is collapsed to 3 when the playback stream is 3, and to 0
            // otherwise.
            AudioParams.inst().setOpenslStreamType(playbackController.streamType == 3 ? 3 : 0);
            logSdkCheck();
        }
        if (AudioRecordConfig.paramsDiffer(oldParams, newParams)) {
            captureController.applySettings(newParams);
        }
        // The mode is also re-set when the system mode differs from the wanted one, even if the
        // wanted mode did not change.
        if ((oldParams.mode != newParams.mode) || (newParams.mode != this.audioManager.getMode())) {
            this.audioManager.setMode(newParams.mode);
            Logger.debug(logTag, "set mode:" + newParams.mode + " current mode:" + this.audioManager.getMode());
        }
    }

    /**
     * Writes one "sdk_check, name, current, reference" line per setting, where the last column is
     * a fixed comparison value. Nothing is written if AudioParams, the AudioManager or either
     * controller is missing.
     */
    private void logSdkCheck() {
        AudioParams params = AudioParams.inst();
        if (params != null && this.audioManager != null && playbackController != null && captureController != null) {
            YYMedia.writeLog("sdk_check, mode, " + this.audioManager.getMode() + ", 0");
            YYMedia.writeLog("sdk_check, Karaoke, " + (this.karaokeHost ? "Host" : this.karaokeAudience ? "Audience" : "None") + ", None");
            YYMedia.writeLog("sdk_check, BluetoothSco, " + (this.audioManager.isBluetoothScoOn() ? 1 : 0) + ", 0");
            YYMedia.writeLog("sdk_check, OpenSLPlay, " + params.isUsingOpenslPlay() + ", False");
            YYMedia.writeLog("sdk_check, PlayDevice, " + AudioPlayConfig.describeDevice(playbackController.outputDevice) + ", " + AudioPlayConfig.describeDevice(0));
            YYMedia.writeLog("sdk_check, PlayStream, " + AudioPlayConfig.describeStream(playbackController.streamType) + ", " + AudioPlayConfig.describeStream(3));
            YYMedia.writeLog("sdk_check, PlayChannel, " + AudioPlayConfig.describeChannel(playbackController.channelConfig) + ", " + AudioPlayConfig.describeChannel(12));
            YYMedia.writeLog("sdk_check, PlaySampleRate, " + AudioPlayConfig.describeSampleRate(playbackController.sampleRate) + ", " + AudioPlayConfig.describeSampleRate(44100));
            YYMedia.writeLog("sdk_check, RecordDevice, " + AudioRecordConfig.deviceName(captureController.device) + ", " + AudioRecordConfig.deviceName(5));
            YYMedia.writeLog("sdk_check, RecordSource, " + AudioRecordConfig.sourceName(captureController.audioSource) + ", " + AudioRecordConfig.sourceName(0));
            YYMedia.writeLog("sdk_check, RecordChannel, " + AudioRecordConfig.channelName(captureController.channelConfig) + ", " + AudioRecordConfig.channelName(16));
            YYMedia.writeLog("sdk_check, RecordSampleRate, " + AudioRecordConfig.sampleRateName(captureController.sampleRate) + ", " + AudioRecordConfig.sampleRateName(44100));
        }
    }

    /**
     * Polling loop that owns oldParams and newParams. It re-resolves the route, applies any
     * changes, re-asserts the mode, sleeps two seconds, then syncs volume, until stopRequested is
     * set.
     */
    public final class AudioRouteThread extends Thread {

        /**
         * Set by stopRouteThread and by the thread itself on exit. It is not volatile; the
         * interrupt is what makes the loop notice it promptly.
         */
        boolean stopRequested = false;
        /**
         * True only around Thread.sleep, so interruptIfSleeping never interrupts work such as an
         * SCO connect.
         */
        private boolean sleeping = false;
        private boolean routed = false;

        public AudioRouteThread() {
        }

        @Override
        public void run() {
            // SCO attempts made for the current Bluetooth device name. The limit is one, and a
            // name change resets it.
            int bluetoothTriedCount = 0;
            AudioConfig oldParams = new AudioConfig();
            AudioConfig newParams = new AudioConfig();
            /* initialize device settings */
            oldParams.inputDevice = -1;
            // -1 marks that no route has been applied yet; applyRoute checks this before carrying
            // volume over.
            oldParams.outputDevice = -1;
            String oldDeviceName = "";
            // Baseline for the interactive volume sync, so the first pass reports only an actual
            // change.
            int prevStreamVol = AudioDeviceManager.volumeController.getVolume();
            AudioDeviceManager.this.updateRouteState(newParams, AudioDeviceManager.this.isMicRouteNeeded());
            // Before the first pass, if the system is not in MODE_NORMAL, speakerphone is aligned
            // with the resolved output unless routing is disabled.
            if (AudioDeviceManager.this.audioManager.getMode() != AudioManager.MODE_NORMAL && !AudioDeviceManager.this.routingDisabled) {
                AudioDeviceManager.this.audioManager.setSpeakerphoneOn(newParams.outputDevice == 0);
            }
            while (this.stopRequested == false) {
                /**
                 * Determine desired route status
                 */
                AudioDeviceManager.this.updateRouteState(newParams, AudioDeviceManager.this.isMicRouteNeeded());

                if (!AudioDeviceManager.this.routingDisabled) {
                    // When the last applied output passes isSupportedFormat and the new one passes
                    // isEarpieceOrSpeaker, speakerphone is forced on and the route re-resolved
                    // with Bluetooth headsets excluded.
                    if ((AudioPlayConfig.isSupportedFormat(oldParams.outputDevice)) && (AudioPlayConfig.isEarpieceOrSpeaker(newParams.outputDevice))) {
                        AudioDeviceManager.this.audioManager.setSpeakerphoneOn(true);
                        AudioDeviceManager.this.updateRouteState(newParams, false);
                    }
                    // Work is done only when an output or input setting, the wanted mode, the
                    // system mode or the speakerphone state disagrees.
                    if ((AudioPlayConfig.paramsDiffer(oldParams, newParams)) || (AudioRecordConfig.paramsDiffer(oldParams, newParams)) || (oldParams.mode != newParams.mode) || (newParams.mode != AudioDeviceManager.this.audioManager.getMode()) || ((newParams.outputDevice == 0) != AudioDeviceManager.this.audioManager.isSpeakerphoneOn())) {
                        // Moving onto a Bluetooth headset for input or output goes through SCO
                        // handling instead of a plain apply.
                        if ((AudioDeviceManager.this.bluetoothController != null) && ((newParams.inputDevice == 4) || (newParams.outputDevice == 4))) {
                            boolean bSco = AudioDeviceManager.this.audioManager.isBluetoothScoOn();
                            String devName = AudioDeviceManager.this.bluetoothController.getHeadsetDeviceName();
                            if (devName == null) {
                                devName = "";
                            }
                            Logger.error(AudioDeviceManager.logTag, "bIsUsingSco:" + AudioDeviceManager.this.audioManager.isBluetoothScoOn() + ", devname:" + devName);
                            // A different headset name resets the attempt count, so each new
                            // device gets its own single attempt.
                            if (!oldDeviceName.equals(devName)) {
                                bluetoothTriedCount = 0;
                                oldDeviceName = devName;
                            }
                            // An attempt happens only if SCO is off and none has been made for
                            // this name. Otherwise nothing is applied and oldParams is left as it
                            // was, so the check repeats each pass.
                            if ((bluetoothTriedCount <= 0) && (bSco == false)) {
                                Logger.debug(AudioDeviceManager.logTag, "switching to bluetooth sco");
                                AudioDeviceManager.this.applyRoute(oldParams, newParams);
                                boolean scoConnected = AudioDeviceManager.this.bluetoothController.connectSco();
                                // A stop requested during connectSco exits at once, without
                                // recording the route as applied.
                                if (this.stopRequested) {
                                    break;
                                }
                                // On failure, SCO is disconnected, the count is bumped, and the
                                // route is re-resolved without Bluetooth and applied as a
                                // fallback.
                                if (!scoConnected) {
                                    AudioDeviceManager.this.bluetoothController.disconnectSco();
                                    bluetoothTriedCount++;
                                    Logger.error(AudioDeviceManager.logTag, "Switch to bluetooth sco failed, tried " + bluetoothTriedCount + "/" + 1);
                                    AudioDeviceManager.this.updateRouteState(newParams, false);
                                    AudioDeviceManager.this.applyRoute(oldParams, newParams);
                                }
                                oldParams.copyFrom(newParams);
                            }
                        } else {
                            // Leaving a route that used the Bluetooth headset drops SCO before the
                            // new route is applied.
                            if ((AudioDeviceManager.this.bluetoothController != null) && ((oldParams.inputDevice == 4) || (oldParams.outputDevice == 4))) {
                                AudioDeviceManager.this.bluetoothController.disconnectSco();
                            }
                            AudioDeviceManager.this.applyRoute(oldParams, newParams);
                            oldParams.copyFrom(newParams);
                        }
                        this.routed = true;
                        Logger.debug(AudioDeviceManager.logTag, AudioDeviceManager.playbackController.describePlayDevice() + "\n" + AudioDeviceManager.captureController.describeState() + "\nmode:" + AudioDeviceManager.this.audioManager.getMode());
                    }
                }
                // The mode is enforced on every pass, even when routingDisabled skips all other
                // routing.
                if (newParams.mode != AudioDeviceManager.this.audioManager.getMode()) {
                    Logger.debug(AudioDeviceManager.logTag, "not match mode setMode:" + newParams.mode);
                    AudioDeviceManager.this.audioManager.setMode(newParams.mode);
                }

                // An interrupt from changeSpeakerType ends the sleep early. The exception is
                // ignored, and the loop re-checks stopRequested and runs again.
                this.sleeping = true;
                try {
                    Thread.sleep(AUDIO_ROUTE_CHECK_DELAY);
                } catch (InterruptedException ex) {}

                this.sleeping = false;

                /* handle unmuting */
                if (AudioDeviceManager.playbackController.bufferMode == 0) {
                    // With playback bufferMode 0, a stream volume above 1 is recorded as the
                    // unmuted level, and a drop to 1 or less from a recorded level above 1 calls
                    // setVolume(0).
                    AudioVolumeController volume = AudioDeviceManager.volumeController;
                    int currStreamVol = volume.audioManager.getStreamVolume(AudioVolumeController.getStreamType());
                    if (currStreamVol > 1) {
                        volume.muted = false;
                        volume.lastVolume = currStreamVol;
                    } else if ((currStreamVol <= 1) && (volume.lastVolume > 1)) {
                        volume.setVolume(0);
                    }
                }

                /* sync extra volume */
                if (AudioDeviceManager.this.interactive) {
                    // In interactive mode, any change in system volume since the last pass is
                    // pushed to AudioParams together with the stream's maximum.
                    int currStreamVol = AudioDeviceManager.volumeController.getVolume();
                    if (currStreamVol != prevStreamVol) {
                        prevStreamVol = currStreamVol;
                        AudioParams.inst().changeSystemVol(currStreamVol, AudioDeviceManager.volumeController.audioManager.getStreamMaxVolume(AudioVolumeController.getStreamType()));
                    }
                }
            }
            Logger.debug(AudioDeviceManager.logTag, "LastDeviceInfo " + AudioDeviceManager.playbackController.describePlayDevice() + "\n" + AudioDeviceManager.captureController.describeState() + "\nmode:" + AudioDeviceManager.this.audioManager.getMode() + " isSpeakerphoneOn " + AudioDeviceManager.this.audioManager.isSpeakerphoneOn());
            Logger.debug(AudioDeviceManager.logTag, "LastDeviceInfo mIsOnMic " + AudioDeviceManager.this.micOn + " isUseCommunicationMode " + AudioDeviceManager.this.isCommunicationModeUsed() + " isRecorderLooping " + AudioDeviceManager.captureController.looping + " isPlayerLooping " + AudioDeviceManager.playbackController.looping);
            // Cleanup on exit: SCO is disconnected when scoState is 1, the SCO receiver is
            // unregistered if registered, and the controller is marked cancelled.
            if (AudioDeviceManager.this.bluetoothController != null && AudioDeviceManager.this.bluetoothController.scoState == 1) {
                AudioDeviceManager.this.bluetoothController.disconnectSco();
            }
            BluetoothController bluetooth = AudioDeviceManager.this.bluetoothController;
            if (bluetooth != null && !bluetooth.bluetoothUnavailable) {
                Log.d("BluetoothController", "Unregister bluetooth receiver");
                if (!bluetooth.bluetoothUnavailable && bluetooth.context != null && bluetooth.scoReceiverRegistered) {
                    bluetooth.context.unregisterReceiver(bluetooth.scoReceiver);
                    bluetooth.scoReceiverRegistered = false;
                }
            }
            if (bluetooth != null) {
                bluetooth.scoCancelled = true;
            }
            // The manager's Bluetooth controller is cleared, so a later thread runs without
            // Bluetooth until another controller is assigned.
            AudioDeviceManager.this.bluetoothController = null;
            // Marks the thread as stopped, so a later stopRouteThread skips the interrupt and join
            // and only clears the reference.
            this.stopRequested = true;
        }

        /**
         * Used by changeSpeakerType so that wake-ups land only in the sleep, never in route or SCO
         * work.
         */
        public void interruptIfSleeping() {
            if (this.sleeping) {
                interrupt();
            }
        }
    }
}
