/*
 * Exposes the media engine's cross-platform control surface to Java, covering voice effects, CDN
 * push, live transcoding, mic-seat and audio-stats listeners, and join-channel presets. Callers
 * get an object from instance() and call the abstract methods. The concrete CppProxy holds a
 * native handle and forwards each call, with its arguments, to a matching private native method.
 * The native result is returned unchanged. The handle is released once, either through
 * _djinni_private_destroy or when the garbage collector finalizes the proxy, and methods must not
 * be called after that release.
 */
package com.ralbevan.mobile.mediasdk;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The abstract base lets callers depend only on the method set; the only implementation in this
 * file is the nested CppProxy.
 */
public abstract class MediaCrossPlatformApi {
    /**
     * set pk channel timestamp
     */
    public abstract void setPKChannelTs(long ts);

    /**
     * set android device infomation:manufacturer,model.
     */
    public abstract void setAndroidDeviceInfo(String manufacturer, String model);

    /**
     * set media configs callback
     */
    public abstract void setMediaConfigsCallback(OnMediaConfigsCallback listener);

    /**
     * set an external voice pitch.
     */
    public abstract int pollysdkSetAudioMixingPitch(int pitch);

    /**
     * set a local voice equalization.
     */
    public abstract int pollysdkSetLocalVoiceEqualization(int bandFrequency, int bandGain);

    /**
     * set a local voice reverb.
     */
    public abstract int pollysdkSetLocalVoiceReverb(int reverbKey, int value);

    /**
     * set a local voice equalizer preset.
     */
    public abstract int pollysdkSetLocalVoiceEqualizerPreset(int preset);

    /**
     * set a local voice reverb preset.
     */
    public abstract int pollysdkSetLocalVoiceReverbPreset(int reverbPreset);

    /**
     * set a local voice changer.
     */
    public abstract int pollysdkSetLocalVoiceChanger(int voiceChanger);

    /**
     * set a local voice pitch.
     */
    public abstract int pollysdkSetLocalVoicePitch(double pitch);

    /**
     * preset the channel info used when joining a channel.
     */
    public abstract void preSetJoinChannelInfo(MediaChannelInfo info);

    /**
     * Sets the local audio statistics observer.
     */
    public abstract void setLocalAudioStatsListener(OnLocalAudioStatsListener listener);

    /**
     * enable or disable push streams to cdn
     * @param subSeq sub channel id
     * @param uid sub uid
     */
    public abstract void setRtmpUrlRes(boolean enable, String channel, int subSeq, long uid);

    /**
     * Set the listener notified when mic seats change
     */
    public abstract void setMicSeatChangeListener(OnMsMicSeatChangeListener callback);

    /**
     * set the callback of Live Transcoding
     */
    public abstract void setLiveTranscodingCallback(LiveTranscodingCallback callback);

    /**
     * stop transcoding
     */
    public abstract void stopLiveTranscoding();


    /**
     * Set Live Transcoding 
     * @param appId The specified App ID.
     * @param cid The channel ID.
     * @param liveTranscoding An object contains configurations of the live transcoding.
     */
    public abstract int setLiveTranscoding(long appId, long cid, LiveTranscoding liveTranscoding);

    /**
     * Callers obtain the API here rather than constructing it, because CppProxy's constructor is
     * private.
     */
    public static MediaCrossPlatformApi instance() {
        // Delegates to the static native method declared at the end of CppProxy, so the native
        // side decides which object is returned.
        return CppProxy.instance();
    }

    /**
     * Each override follows the same two steps: assert the proxy is not destroyed, then pass
     * nativeRef first and the caller's arguments after it to the matching native_ method.
     */
    static final class CppProxy extends MediaCrossPlatformApi
    {
        /**
         * Opaque native handle, guaranteed non-zero by the constructor; it is the first argument
         * of every native call and is released by nativeDestroy.
         */
        private final long nativeRef;
        /**
         * Starts false and only ever flips to true, which makes the release step run at most once.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        /**
         * Private, so Java code outside this class cannot create a proxy; new instances reach
         * callers through instance().
         */
        private CppProxy(long nativeRef)
        {
            // Rejecting zero means every constructed proxy holds a non-zero handle for its native
            // calls.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        /**
         * Releases the native object behind the handle; it is reached only through
         * _djinni_private_destroy.
         */
        private native void nativeDestroy(long nativeRef);
        /**
         * Can be called explicitly to release the native object early, and it is safe to call
         * again.
         */
        public void _djinni_private_destroy()
        {
            // getAndSet returns the old value atomically, so only the first caller sees false and
            // calls nativeDestroy; a second call, from code or from finalize, sees true and does
            // nothing.
            if (!destroyed.getAndSet(true))
                nativeDestroy(this.nativeRef);
        }
        /**
         * Runs when the garbage collector reclaims the proxy, so a proxy that was never destroyed
         * explicitly still frees its native object.
         */
        protected void finalize() throws java.lang.Throwable
        {
            // Releases the native side before the superclass finalizer; if destroy already ran,
            // this step is skipped by the flag.
            _djinni_private_destroy();
            super.finalize();
        }

        @Override
        public int setLiveTranscoding(long appId, long cid, LiveTranscoding liveTranscoding)
        {
            // The destroyed check is evaluated only when the JVM runs with assertions enabled.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The int result of the native call is returned to the caller unchanged.
            return native_setLiveTranscoding(this.nativeRef, appId, cid, liveTranscoding);
        }
        private native int native_setLiveTranscoding(long _nativeRef, long appId, long cid, LiveTranscoding liveTranscoding);

        @Override
        public void stopLiveTranscoding()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_stopLiveTranscoding(this.nativeRef);
        }
        private native void native_stopLiveTranscoding(long _nativeRef);

        @Override
        public void setLiveTranscodingCallback(LiveTranscodingCallback callback)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The callback object reference is passed to native code as is.
            native_setLiveTranscodingCallback(this.nativeRef, callback);
        }
        private native void native_setLiveTranscodingCallback(long _nativeRef, LiveTranscodingCallback callback);

        @Override
        public void setMicSeatChangeListener(OnMsMicSeatChangeListener callback)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setMicSeatChangeListener(this.nativeRef, callback);
        }
        private native void native_setMicSeatChangeListener(long _nativeRef, OnMsMicSeatChangeListener callback);

        @Override
        public void setRtmpUrlRes(boolean enable, String channel, int subSeq, long uid)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // All four caller values are forwarded in declaration order after the handle.
            native_setRtmpUrlRes(this.nativeRef, enable, channel, subSeq, uid);
        }
        private native void native_setRtmpUrlRes(long _nativeRef, boolean enable, String channel, int subSeq, long uid);

        @Override
        public void setLocalAudioStatsListener(OnLocalAudioStatsListener listener)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setLocalAudioStatsListener(this.nativeRef, listener);
        }
        private native void native_setLocalAudioStatsListener(long _nativeRef, OnLocalAudioStatsListener listener);

        @Override
        public void preSetJoinChannelInfo(MediaChannelInfo info)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_preSetJoinChannelInfo(this.nativeRef, info);
        }
        private native void native_preSetJoinChannelInfo(long _nativeRef, MediaChannelInfo info);

        @Override
        public int pollysdkSetLocalVoicePitch(double pitch)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Pitch crosses the boundary as a double, unlike the int pitch taken by
            // pollysdkSetAudioMixingPitch.
            return native_pollysdkSetLocalVoicePitch(this.nativeRef, pitch);
        }
        private native int native_pollysdkSetLocalVoicePitch(long _nativeRef, double pitch);

        @Override
        public int pollysdkSetLocalVoiceChanger(int voiceChanger)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_pollysdkSetLocalVoiceChanger(this.nativeRef, voiceChanger);
        }
        private native int native_pollysdkSetLocalVoiceChanger(long _nativeRef, int voiceChanger);

        @Override
        public int pollysdkSetLocalVoiceReverbPreset(int reverbPreset)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_pollysdkSetLocalVoiceReverbPreset(this.nativeRef, reverbPreset);
        }
        private native int native_pollysdkSetLocalVoiceReverbPreset(long _nativeRef, int reverbPreset);

        @Override
        public int pollysdkSetLocalVoiceEqualizerPreset(int preset)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_pollysdkSetLocalVoiceEqualizerPreset(this.nativeRef, preset);
        }
        private native int native_pollysdkSetLocalVoiceEqualizerPreset(long _nativeRef, int preset);

        @Override
        public int pollysdkSetLocalVoiceReverb(int reverbKey, int value)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_pollysdkSetLocalVoiceReverb(this.nativeRef, reverbKey, value);
        }
        private native int native_pollysdkSetLocalVoiceReverb(long _nativeRef, int reverbKey, int value);

        @Override
        public int pollysdkSetLocalVoiceEqualization(int bandFrequency, int bandGain)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_pollysdkSetLocalVoiceEqualization(this.nativeRef, bandFrequency, bandGain);
        }
        private native int native_pollysdkSetLocalVoiceEqualization(long _nativeRef, int bandFrequency, int bandGain);

        @Override
        public int pollysdkSetAudioMixingPitch(int pitch)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_pollysdkSetAudioMixingPitch(this.nativeRef, pitch);
        }
        private native int native_pollysdkSetAudioMixingPitch(long _nativeRef, int pitch);

        @Override
        public void setMediaConfigsCallback(OnMediaConfigsCallback listener)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setMediaConfigsCallback(this.nativeRef, listener);
        }
        private native void native_setMediaConfigsCallback(long _nativeRef, OnMediaConfigsCallback listener);

        @Override
        public void setAndroidDeviceInfo(String manufacturer, String model)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setAndroidDeviceInfo(this.nativeRef, manufacturer, model);
        }
        private native void native_setAndroidDeviceInfo(long _nativeRef, String manufacturer, String model);

        @Override
        public void setPKChannelTs(long ts)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setPKChannelTs(this.nativeRef, ts);
        }
        private native void native_setPKChannelTs(long _nativeRef, long ts);

        /**
         * Static native factory that backs the public MediaCrossPlatformApi.instance().
         */
        public static native MediaCrossPlatformApi instance();
    }
}
