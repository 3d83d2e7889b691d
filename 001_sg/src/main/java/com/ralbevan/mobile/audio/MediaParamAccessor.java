/*
 * Routes one integer command to a getter or setter and returns the result as a string. Commands
 * below 999 pick fixed actions on the YYMedia player or AudioDeviceManager. Commands 1000 to 9999
 * read or write an AudioParams slot, and commands of 10000 and up set one call config entry.
 * Setters, unknown codes and command 999 return an empty string.
 */
package com.ralbevan.mobile.audio;

import android.os.Build;

import com.ralbevan.mobile.mediasdk.YYMedia;
import com.ralbevan.mobile.mediasdk.YYMediaJniProxy;

public final class MediaParamAccessor {

    public static String dispatchMediaCommand(YYMedia mediaController, int command, int arg, boolean isGetter) {

        // Stays empty for every setter path, for unlisted codes below 999, and for 999 itself,
        // which falls between the two ranges.
        String ret = "";

        if (command < 999) {
            switch (command) {
                case 1:
                    if (isGetter) {
                        // Code 1 is read-only: a set request does nothing.
                        ret = mediaController.isKaraokeHost() ? "1" : "0";
                    }
                    break;
                case 2:
                    if (isGetter) {
                        // Code 2 reads the inverse of code 1. As a setter it stops karaoke and
                        // ignores arg.
                        ret = mediaController.isKaraokeHost() ? "0" : "1";
                    } else {
                        mediaController.stopKaraoke();
                    }
                    break;
                case 3:
                    if (isGetter) {
                        ret = String.valueOf(mediaController.getKaraokeVolume());
                    } else {
                        mediaController.setKaraokeVolume(arg);
                    }
                    break;
                case 4:
                    if (isGetter) {
                        ret = String.valueOf(mediaController.getMicVolume());
                    } else {
                        mediaController.setMicVolume(arg);
                    }
                    break;
                case 5:
                    if (isGetter) {
                        ret = String.valueOf(mediaController.getKaraokeTone());
                    } else {
                        mediaController.setKaraokeTone(arg);
                    }
                    break;
                case 6:
                    if (isGetter) {
                        ret = String.valueOf(mediaController.getKaraokeEqualizerPreset());
                    } else {
                        mediaController.setKaraokeEqualizerPreset(arg);
                    }
                    break;
                // Code 11 builds a multi-line diagnostic report whether isGetter is true or false,
                // and ignores arg; it returns empty when no AudioDeviceManager instance exists.
                case 11:
                    if (AudioDeviceManager.getInstance() != null) {
                        AudioDeviceManager mc0 = AudioDeviceManager.getInstance();
                        ret = "";
                        ret += "Version:" + YYMedia.getVersion() + " " + YYMedia.getVersionCode() + " " + YYMedia.getVersionTag() + "; Sdk " + YYMediaJniProxy.yymedia_get_build_time() + " ADM 160725 allinone lianmai\n";
                        ret += "Model:" + Build.MODEL + ", Android:" + Build.VERSION.RELEASE + ", Manu:" + Build.MANUFACTURER + "\n";
                        ret += "Mode:" + mc0.audioManager.getMode() + ", Speaker:" + (mc0.audioManager.isSpeakerphoneOn() ? "on" : "off") + "\n" + AudioDeviceManager.playbackController.describePlayDevice() + "\n" + AudioDeviceManager.captureController.describeState() + "\n" + "CallConfigs: " + mc0.describeSettings();
                    }

                    break;
                case 15:
                    if (!isGetter) {
                        // Any positive arg switches call mode on; zero or negative switches it
                        // off.
                        mediaController.switchToCallMode(arg > 0);
                    }
                    break;
                case 17:
                    if (!isGetter) {
                        // The first flag is arg>0 and the second is true for arg above 1 or below
                        // 0. So 0 gives (false,false), 1 gives (true,false), 2 gives (true,true)
                        // and -1 gives (false,true).
                        mediaController.adjustSystemVol(arg > 0, (arg > 1 || arg < 0));
                    }
                    break;
            }
        } else if (command >= 10000) {

            int[] callconfig = new int[1];
            // The config id is the offset above 10000, so 10005 sets config 5 to arg. A get
            // request in this range does nothing and returns "".
            callconfig[0] = command - 10000;
            int[] callarg = new int[1];
            callarg[0] = arg;

            if (!isGetter) {
                mediaController.setCallConfig(callconfig, callarg);
            }

        } else if (command >= 1000) {
            int index = command - 1000;

            // Only offsets 0 to 63 map to a parameter slot. For example 1070 gives index 70 and
            // returns "Error:70/64" without reading or writing.
            if (index >= 0 && index < 64) {
                AudioParams audioParams = AudioParams.inst();
                if (audioParams != null) {
                    if (isGetter) {
                        ret = String.valueOf(audioParams.getParamsFromIndex(index));
                    } else {
                        audioParams.setParamsFromIndex(index, arg);
                    }
                }
            } else {
                ret = "Error:" + index + "/64";
            }

        }

        return ret;
    }

}
