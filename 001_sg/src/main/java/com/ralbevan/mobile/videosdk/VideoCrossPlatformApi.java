/*
 * Declares the video calls made to native code: mic-seat and local-stats listeners, a string
 * config map, role, send frame rate, join-channel info and a PK channel timestamp. The nested
 * CppProxy carries a native handle and forwards each method to a matching native method together
 * with that handle. instance() gets the proxy from native code. The proxy frees its native object
 * at most once, either through an explicit _djinni_private_destroy or from finalize.
 */
package com.ralbevan.mobile.videosdk;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class VideoCrossPlatformApi {

    /**
    * 注册入麦监听接口
    * @param mesListener 返回结果
    */
    public abstract void setMicSeatChangeListener(OnVsMicSeatChangeListener mesListener);

    /**
     * 设置音视频参数接口
     * @param configs 设置音视频参数
     */
    public abstract void setConfigs(HashMap<String, String> configs);

    /**
     * 设置音视频角色接口
     * @param role 音视频角色
     */
    public abstract void setRole(Role role);

    /**
     * 反馈发送帧率接口
     * @return 发送帧率
     */
    public abstract double getSendFrameRate();

    /**
     * 监听本地视频状态接口
     * @param listener 监听本地视频状态
     */
    public abstract void setLocalVideoStatsListener(OnLocalVideoStatsListener listener);

    /**
     * 加入频道时填充的参数
     * @param videoChannelInfo_ 加入频道时的一些参数
     */
    public abstract void preSetJoinChannelInfo(VideoChannelInfo videoChannelInfo_);

    /**
     * 设置音视频pk频道的时间戳
     *
     * @param videoSeatPosition 时间戳
     */
    public abstract void setPKChannelTs(long videoSeatPosition);

    /**
     * Returns the native-backed instance
     *
     * @return VideoCrossPlatformApi object
     */
    public static VideoCrossPlatformApi instance() {
        // Returns whatever the native static instance() hands back.
        return VideoCrossPlatformApi.CppProxy.instance();
    }

    static final class CppProxy extends VideoCrossPlatformApi {
        /**
         * Handle to the native object; the constructor guarantees it is nonzero.
         */
        private final long nativeRef;
        /**
         * Records whether nativeDestroy has already run for this handle.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef) {
            if (nativeRef == 0) {
                    throw new RuntimeException("nativeRef is zero");
                }
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);

        public final void _djinni_private_destroy() {
            // getAndSet lets only the first of any concurrent or repeated callers free the native
            // object.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) {
                nativeDestroy(this.nativeRef);
            }
        }

        @Override
        protected final void finalize() throws Throwable {
            _djinni_private_destroy();
            super.finalize();
        }

        @Override
        public final void setMicSeatChangeListener(OnVsMicSeatChangeListener mesListener) {
            // This check runs only when Java assertions are enabled. Every forwarding method below
            // follows the same pattern: check the flag, then pass nativeRef and the arguments to
            // the native method.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setMicSeatChangeListener(this.nativeRef, mesListener);
        }

        private native void native_setMicSeatChangeListener(long nativeRef,  OnVsMicSeatChangeListener mesListener);

        @Override
        public final void setConfigs(HashMap<String, String> configs) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setConfigs(this.nativeRef, configs);
        }

        private native void native_setConfigs(long nativeRef, HashMap<String, String> configs);

        @Override
        public final void setRole(Role role) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setRole(this.nativeRef, role);
        }

        private native void native_setRole(long nativeRef, Role role);

        @Override
        public final double getSendFrameRate() {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The frame rate comes straight from native code, with no caching on the Java side.
            return native_getSendFrameRate(this.nativeRef);
        }

        private native double native_getSendFrameRate(long nativeRef);

        @Override
        public final void setLocalVideoStatsListener(OnLocalVideoStatsListener listener) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setLocalVideoStatsListener(this.nativeRef, listener);
        }

        private native void native_setLocalVideoStatsListener(long nativeRef,  OnLocalVideoStatsListener listener);

        @Override
        public final void preSetJoinChannelInfo(VideoChannelInfo videoChannelInfo_) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_preSetJoinChannelInfo(this.nativeRef, videoChannelInfo_);
        }

        private native void native_preSetJoinChannelInfo(long nativeRef, VideoChannelInfo videoChannelInfo_);

        @Override
        public final void setPKChannelTs(long videoSeatPosition) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setPKChannelTs(this.nativeRef, videoSeatPosition);
        }

        private native void native_setPKChannelTs(long nativeRef, long videoSeatPosition);

        /**
         * Implemented natively; it builds or looks up the proxy that
         * VideoCrossPlatformApi.instance() returns.
         */
        public static native VideoCrossPlatformApi instance();
    }
}
