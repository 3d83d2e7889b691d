package com.ralbevan.mobile.videosdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import com.ralbevan.mobile.core.VideoProxyHolder;
import com.ralbevan.mobile.mediasdk.IPInfo;
import com.ralbevan.mobile.util.Logger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class YYVideo extends YYVideoInterface {

    public interface IVideoFrameObserver{
        public void onCaptureVideoFrame(byte[] data,  int format, int width,  int height, int rotation, int extraData,  long timeStamp);

    }

    /*
     * Users who need to be notified when the video status changes should implement this interface.
     */
    public interface OnVideoStatusListener {
        public void onVideoStatusChange(int what, List<IPInfo> ipInfos, long timestamp, long sid, byte[] cookie, int mediaType, int redirectCount);
        public void onVideoStatusChange(int what);
        public void onVideoStatusChange(int what, long info0);
        public void onVideoStatusChange(int what, long info0, long info1);
        public void onVideoStatusChange(int what, long uid, long sid, short resCode);
        public void onVideoStatusChange(int what, long[] infos);
    }

    int mEncodeWidth = 320;
    int mEncodeHeight = 180;
    /**
     * Picture size starts equal to the encode size and only diverges when the core reports one.
     */
    int mEncodePictWidth = mEncodeWidth;
    int mEncodePictHeight = mEncodeHeight;

    volatile ICamera mCamera = null;
    final ReentrantLock cameraLock = new ReentrantLock();
    private OnVideoStatusListener mVideoStatusListener = null;
    private IVideoFrameObserver mVideoFrameObserver = null;

    private ICameraCtrl mCameraCtrl = mDefaultCaptureCtrl;
    private boolean mIsInP2pMode;
    private boolean mIsStreamInPkMode = false;

    private GLES20ImageRender mShowViewGles20Render = null;

    public void setVideoFrameObserver(IVideoFrameObserver videoFrameObserver) {
        mVideoFrameObserver = videoFrameObserver;
    }

    TextureViewRender mRender;
    boolean running = false;

    public boolean mEncodeASMDisabled = false;
    public boolean mEncodeOutputDelayed = false;
    public boolean mDecodeOutputDelayed = false;
    public boolean mSWEncoderOversized = false;
    public boolean mEncodeInvalidCodec = false;
    public boolean mAudioLibNotLoaded = false;

    ReentrantLock renderLock = new ReentrantLock();

    private YYVideoInterface.OnVideoPlaySmoothStatusListener mOnVideoPlaySmoothStatusListener = null;
    private boolean mVideoPlaySmoothStatus = false;

    // Dispatches events coming from the media core to the registered listeners.
    class EventHandler extends Handler {
        /**
         * handleMessage runs on the thread of the given looper, so listener callbacks run on that
         * thread.
         */
        public EventHandler(Looper mainLooper) {
            super(mainLooper);
        }

        @Override
        public void handleMessage(Message msg){
            int what = msg.what;
            final Bundle data = msg.getData();
            OnVideoStatusListener listener;
            switch(what){
                case 5002:{
                    final long[] infos = data.getLongArray("infos");
                    // Delivered later, once the first I-frame notifications are flushed.
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            OnVideoStatusListener firstFrameListener = mVideoStatusListener;
                            if (firstFrameListener != null) {
                                firstFrameListener.onVideoStatusChange(5002, infos);
                            }
                        }
                    };
                    // The list is shared with whoever flushes it, so every access is guarded by
                    // the list's own monitor.
                    synchronized (mFirstIFrameNotificationList) {
                        mFirstIFrameNotificationList.add(r);
                    }
                }
                break;
                case 5011: {
                    final long info = data.getLong("info");
                    // Each case reads the listener into a local once, so a listener cleared
                    // between the null check and the call cannot cause a NullPointerException.
                    listener = mVideoStatusListener;
                    if (listener != null) {
                        listener.onVideoStatusChange(5011, info);
                    }
                }
                break;
                case 5012:{
                    int[] widthHeight = new int[2];
                    VideoProxyHolder.getProxy().yyvideo_getEncodeSizes(widthHeight);
                    // A non-positive width or height keeps the previous encode size (initially
                    // 320x180).
                    if (widthHeight[0] > 0 && widthHeight[1] > 0) {
                        mEncodeWidth = widthHeight[0];
                        mEncodeHeight = widthHeight[1];
                    }

                    // Cleared so that, if the proxy leaves the array untouched, the check below
                    // sees zeros and picture sizes fall back to the encode sizes rather than
                    // reusing them by accident.
                    widthHeight[0] = 0;
                    widthHeight[1] = 0;
                    VideoProxyHolder.getProxy().yyvideo_getEncodePictSizes(widthHeight);
                    if (widthHeight[0] > 0 && widthHeight[1] > 0) {
                        mEncodePictWidth = widthHeight[0];
                        mEncodePictHeight = widthHeight[1];
                    } else {
                        mEncodePictWidth = mEncodeWidth;
                        mEncodePictHeight = mEncodeHeight;
                    }

                    // Render views are only refreshed while running, and only under renderLock, so
                    // a view cannot be swapped out mid-update.
                    if(running == true){
                        renderLock.lock();
                        try {
                            if(mShowViewGles20Render != null){
                                mShowViewGles20Render.updateDisplay();
                            }

                            if(mRender != null){
                                mRender.updateDisplay();
                            }
                        }finally {
                            renderLock.unlock();
                        }
                    }
                }
                break;

                case 5013:
                    // These flags are only ever set here. Nothing in this class clears them.
                    mEncodeASMDisabled = true;
                    break;
                case 5014:
                    mEncodeOutputDelayed = true;
                    break;
                case 5015:
                    mDecodeOutputDelayed = true;
                    break;
                case 5016:
                    mSWEncoderOversized = true;
                    break;
                case 5017:
                    mEncodeInvalidCodec = true;
                    break;
                case 5018:
                    mAudioLibNotLoaded = true;
                    break;
                case 5022: {
                    final long info = data.getLong("info");
                    listener = mVideoStatusListener;
                    if (listener != null) {
                        listener.onVideoStatusChange(what, info);
                    }
                }
                break;
                case 5030: {
                    final long info = data.getLong("info");
                    listener = mVideoStatusListener;
                    if (listener != null) {
                        // Truncated to int before widening back to long, so only the low 32 bits
                        // reach the listener.
                        listener.onVideoStatusChange(5030, (int) info);
                    }
                }
                break;
                case 12000: {
                    // Reopen the camera if one is currently in use.
                    cameraLock.lock();
                    boolean hasCamera = mCamera != null;
                    cameraLock.unlock();
                    if (hasCamera) {
                        mCameraCtrl.safeReleaseCamera();
                        mCameraCtrl.openCamera();
                    }
                }
                break;
                case 12001: {
                    // The cast keeps only the low 32 bits, sign-extended back to long. For
                    // example, 0x100000005 arrives as 5, and 0xFFFFFFFF arrives as -1.
                    final long cameraccessResult = (int) data.getLong("info");
                    listener = mVideoStatusListener;
                    if(listener != null) {
                        listener.onVideoStatusChange(12001,(int)cameraccessResult);
                    }
                }
                break;
                case 13000: {
                    int size = data.getInt("size");
                    int[] ips = data.getIntArray("ips");
                    short[][] tcpPorts = (short[][]) data.getSerializable("tcpPorts");
                    short[][] udpPorts = (short[][]) data.getSerializable("udpPorts");
                    long timestamp = data.getLong("timestamp");
                    long sid = data.getLong("sid");
                    int mediaType = data.getInt("mediaType");
                    byte[] cookie = data.getByteArray("cookie");
                    int redirectCount = data.getInt("redirectCount");
                    List<IPInfo> ipInfos = new ArrayList<>();
                    // ips, tcpPorts and udpPorts must each hold at least size entries, and every
                    // port row must be non-null. With size 0, an empty list is delivered.
                    for (int i = 0; i < size; i++) {
                        IPInfo info = new IPInfo();
                        List<Short> tcpPortList = new ArrayList<>();
                        for (int j = 0; j < tcpPorts[i].length; j++) {
                            tcpPortList.add(Short.valueOf(tcpPorts[i][j]));
                        }
                        List<Short> udpPortList = new ArrayList<>();
                        for (int j = 0; j < udpPorts[i].length; j++) {
                            udpPortList.add(Short.valueOf(udpPorts[i][j]));
                        }
                        info.ip = ips[i];
                        info.tcpPorts = tcpPortList;
                        info.udpPorts = udpPortList;
                        ipInfos.add(info);
                    }
                    listener = mVideoStatusListener;
                    if (listener != null) {
                        listener.onVideoStatusChange(13000, ipInfos, timestamp, sid, cookie, mediaType, redirectCount);
                    }
                }
                break;
                case 13001: {
                    long uid = data.getLong("uid");
                    long sid = data.getLong("sid");
                    short resCode = data.getShort("resCode");
                    listener = mVideoStatusListener;
                    if (listener != null) {
                        listener.onVideoStatusChange(13001, uid, sid, resCode);
                    }
                }
                break;
                case 14000: {
                    final long isSmooth = data.getLong("info");
                    // Any non-zero value counts as smooth. The status is stored before the
                    // listener is told, so a query made from inside the callback sees the new
                    // value.
                    mVideoPlaySmoothStatus = isSmooth!=0;

                    Logger.debug("YYVideo","update smooth status "+isSmooth);
                    YYVideoInterface.OnVideoPlaySmoothStatusListener smoothListener = mOnVideoPlaySmoothStatusListener;
                    if (smoothListener != null)
                        smoothListener.onVideoPlaySmoothStatusUpdate(mVideoPlaySmoothStatus);
                }
                break;
                case 16001: {
                    final long successVsIp = data.getLong("info");
                    Logger.debug("YYVideo","OP_SUCCESS_VS_IP_REPORT successVsIp "+ successVsIp);
                    listener = mVideoStatusListener;
                    if (listener != null) {
                        // Same 32-bit truncation as the other int-cast reports.
                        listener.onVideoStatusChange(what, (int)successVsIp);}
                }
                break;
                case 16002: {
                    final long failVsIp = data.getLong("info");
                    Logger.debug("YYVideo","OP_FAIL_VS_IP_REPORT failVsIp "+ failVsIp);
                    listener = mVideoStatusListener;
                    if (listener != null) {
                        listener.onVideoStatusChange(what, (int)failVsIp);}
                }
                break;
                case 16003: {
                    final long videoConnectStatus = data.getLong("info");
                    Logger.debug("YYVideo","OP_MEDIA_VIDEO_FLAG_REPORT videoConnectStatus "+ videoConnectStatus);
                    listener = mVideoStatusListener;
                    if (listener != null) {
                        listener.onVideoStatusChange(what, (int)videoConnectStatus);}
                }
                break;
                case 18001:
                case 18002:
                case 18003:
                case 18004:
                // All five codes share one payload shape, the "infos" long array, passed through
                // unchanged.
                case 18005: {
                    final long[] infos = data.getLongArray("infos");
                    listener = mVideoStatusListener;
                    if (listener != null) {
                        listener.onVideoStatusChange(what, infos);}
                }
                break;
                case 19001: {
                    final long info = data.getLong("info");
                    listener = mVideoStatusListener;
                    if (listener != null) {
                        listener.onVideoStatusChange(what, info);}
                }
                break;
                default:
                    // 9000 enters P2P mode, 9001 leaves it.
                    if(what == 9000){
                        mIsInP2pMode = true;
                    }
                    if(what == 9001){
                        mIsInP2pMode = false;
                    }
                    listener = mVideoStatusListener;
                    if(listener != null){
                        listener.onVideoStatusChange(what);}
                    break;
            }
        }

     }

    /**
     * Holds first I-frame notifications queued by event 5002 until they are run.
     */
    private List<Runnable> mFirstIFrameNotificationList = new ArrayList<Runnable>();

    public void sendMediaSideInfo(ByteBuffer data) {
        // All remaining bytes are copied, which advances the buffer's position to its limit. An
        // empty buffer sends a zero-length array.
        byte[] additionalData = new byte[data.remaining()];
        data.get(additionalData, 0, additionalData.length);
        VideoProxyHolder.getProxy().yyvideo_sendMediaSideInfo(additionalData);
    }

    public interface IMediaSideCallback {
        void onRecvMediaSideInfo(long uid, ByteBuffer data, int timestamp);
    }

    public void setMediaSideCallback(IMediaSideCallback mediaSideCallback) {
        VideoProxyHolder.getProxy().setMediaSideCallback(mediaSideCallback);
    }

}
