/*
 * Connects the app's views to the context's video service and passes most API calls straight
 * through to that service. It also keeps each session's server-side video mute map so that only
 * changes reach the engine callback. The inner connector holds the local canvas and the remote
 * canvases by uid. On each refresh it measures each canvas's rectangle relative to the renderer
 * view and keys the rectangles by mic seat. It hands them to the video service only when the set
 * or the surface size changed since the last send. Channel events, global layout, canvas
 * invalidation and background changes all lead into the same refresh, which is posted to the main
 * looper or run at once.
 */
package sg.bigo.opensdk.api.impl;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LongSparseArray;
import android.view.View;
import android.view.ViewTreeObserver;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import sg.bigo.common.annotation.NonNull;
import sg.bigo.common.annotation.Nullable;
import sg.bigo.opensdk.api.IAVContext;
import sg.bigo.opensdk.api.IChannelCallback;
import sg.bigo.opensdk.api.IVideoManagerEx;
import sg.bigo.opensdk.api.callback.BigoBeautifyDrawFrameCallback;
import sg.bigo.opensdk.api.impl.callback.OnVideoPlaySmoothStatusListener;
import sg.bigo.opensdk.api.struct.BigoRendererView;
import sg.bigo.opensdk.api.struct.ChannelMicUser;
import sg.bigo.opensdk.api.struct.RendererCanvas;
import sg.bigo.opensdk.api.struct.VideoCanvas;
import sg.bigo.opensdk.api.struct.VideoRenderInfo;
import sg.bigo.opensdk.audio.VideoService;
import sg.bigo.opensdk.utils.DeviceUtils;
import sg.bigo.opensdk.utils.Log;

public class VideoManager implements IVideoManagerEx {
    private final static String TAG = Constants.getLogTag(VideoManager.class);
    private IAVContext mAvContext;

    @NonNull
    private VideoCanvasConnector mCanvasConnector;

    private VideoPlaySmoothStatusListener mVideoPlaySmoothStatusListener;

    // sid,uid,mute
    private final Map<Long, Map<Long,Boolean>> mServerMutedStatus = new HashMap<>();

    /**
     * Field initializers run before this body, so mChannelCallback already exists when it is
     * registered below. The connector is created before registration, so a callback that arrives
     * right away finds it.
     */
    VideoManager(IAVContext avContext) {
        mAvContext = avContext;
        mCanvasConnector = new VideoCanvasConnector(mAvContext);
        mVideoPlaySmoothStatusListener = new VideoPlaySmoothStatusListener();

        mAvContext.getChannelManager().addChannelCallback(mChannelCallback);
        mAvContext.getVideoService().setSmoothListener(mVideoPlaySmoothStatusListener);
    }

    /**
     * Join and mic-join events queue a deferred refresh rather than running one on the caller's
     * thread. Leaving resets the connector and drops all stored mute maps, so the first status of
     * the next session is reported for every user.
     */
    private IChannelCallback mChannelCallback = new IChannelCallback.Simple() {
        @Override
        public void onJoinChannel(long sid, long ownerUid) {
            mCanvasConnector.refreshCanvas(false);
        }

        @Override
        public void onMicUserJoin(ChannelMicUser user) {
            super.onMicUserJoin(user);
            mCanvasConnector.refreshCanvas(false);
        }

        @Override
        public void onLeaveChannel() {
            mCanvasConnector.reset();

            mServerMutedStatus.clear();
        }
    };

    @Override
    public void onServerMutedStatusUpdate(long sid, Map<Long, Boolean> remoteMuteStatus) {
        Log.i(TAG, "onServerMutedStatusUpdate, sid: " + sid + ", remoteMuteStatus: " + remoteMuteStatus);

        Map<Long, Boolean> lastStatus = mServerMutedStatus.get(sid);
        Iterator<Map.Entry<Long, Boolean>> it = remoteMuteStatus.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, Boolean> e = it.next();
            Boolean lastMuted = lastStatus != null ? lastStatus.get(e.getKey()) : null;
            Boolean currMuted = e.getValue();
            // Example: the stored map is {5:false} and the new one is {5:true, 7:false}; the
            // callback fires for 5 with true and for 7 with false, and an unchanged 5:false would
            // fire nothing.
            if (lastMuted == null || !lastMuted.equals(currMuted)) {
                mAvContext.getAVEngineCallback().onUserMuteVideo(e.getKey(),currMuted);
            }
        }

        // The new map replaces the old one as a whole, so a uid dropped from it counts as new when
        // it shows up again.
        mServerMutedStatus.put(sid,remoteMuteStatus);
    }

    @Override
    public void enableVideo() {


    }

    @Override
    public void disableVideo() {

    }

    /**
     * 设置主画面播放的surface，这个surface是一整块，会根据setupLocalVideo/setupRemoteVideo的指定显示相应的内容
     */
    @Override
    public void attachRendererView(BigoRendererView view) {
        // The connector gets the view first: it hooks the layout listener and pushes the view's
        // background, which queues a refresh. The surface goes to the video service after that.
        Log.i(TAG, "attachRendererView " + view.hashCode());
        mCanvasConnector.setRenderView(view);
        mAvContext.getVideoService().setRenderView(view.getSurfaceView());
        view.getSurfaceView().setVisibility(View.VISIBLE);
    }

    /**
     * 设置本地视频显示在renderView中的位置
     */
    @Override
    public void setupLocalVideo(@NonNull VideoCanvas canvas) {
        // The connector stamps the canvas with the current local uid, which stays 0 until a
        // refresh reads it from the shared SDK state.
        mCanvasConnector.setupLocalVideo(canvas);
    }

    /**
     * 设置远端视频显示在renderView中的位置
     */
    @Override
    public void setupRemoteVideo(@NonNull VideoCanvas canvas) {
        mCanvasConnector.setupRemoteVideo(canvas);
    }

    @Override
    public void setLocalRenderMode(int mode) {
        mAvContext.getVideoService().setEncodeMode(mode);
    }

    @Override
    public void setLocalVideoMirrorMode(int mirrorMode) {
        mAvContext.getVideoService().setCaptureMode(mirrorMode);
    }

    @Override
    public void startPreview() {
        // ensurePrepared runs before the preview starts. setPreview(true) lets a refresh with no
        // remote canvases place the local picture on seat 0.
        mAvContext.getChannelManager().ensurePrepared();
        mAvContext.getVideoService().startPreview();
        mCanvasConnector.setPreview(true);
    }

    @Override
    public void stopPreview() {
        mAvContext.getVideoService().stopPreview();
        mCanvasConnector.setPreview(false);
    }

    @Override
    public void enableLocalVideo(boolean enabled) {
        mAvContext.getMediaSdkState().enabled = enabled;
    }


    @Override
    public void muteLocalVideoStream(boolean muted) {
        mAvContext.getVideoService().setVideoEnabled(muted);
    }

    @Override
    public void muteRemoteVideoStream(long uid, boolean muted) {
        mAvContext.getVideoService().setRemoteMute(uid,muted);
    }

    /**
     * 静音或者打开全体用户视频
     */
    @Override
    public void muteAllRemoteVideoStreams(boolean muted) {
        mAvContext.getVideoService().setLocalMute(muted);
    }

    /**
     * surface发生变化时根据描述信息，更新内部视频渲染的位置
     */
    class VideoCanvasConnector implements ViewTreeObserver.OnGlobalLayoutListener,
            BigoRendererView.BGCallBack, RendererCanvas.Callback {
        /**
         * Cached once from the context in the constructor; renderer infos are always sent through
         * this reference.
         */
        @NonNull
        private VideoService mVideoImpl;
        @Nullable
        private BigoRendererView mRenderView;
        /**
         * Surface size at the last send to the video service; a refresh sends again when the
         * current surface size differs.
         */
        private short mWidthBase;
        private short mHeightBase;
        /**
         * Last map sent; null forces the next refresh to send, as after reset or when the local
         * uid first becomes known.
         */
        @Nullable
        private Map<Integer, VideoRenderInfo> mLastRenderInfoMap;

        // 本端用户id
        private long mLocalUid;
        // 本地用户的canvas
        @Nullable
        private VideoCanvas mLocalCanvas;
        // 远端用户的canvas
        private LongSparseArray<VideoCanvas> mRemoteCanvas = new LongSparseArray<>();

        /**
         * Non-null while a deferred refresh is queued, so repeated non-immediate requests merge
         * into one run.
         */
        @Nullable
        private Runnable mPendingRefreshCanvasTask;

        private Handler mUiHandler = new Handler(Looper.getMainLooper());

        /**
         * Set by canvas invalidation, background changes and a pass waiting for layout, and
         * consumed by onGlobalLayout.
         */
        private boolean mInvalidated;

        /**
         * With no remote canvases, only this flag lets a refresh produce an entry, the preview on
         * seat 0.
         */
        private boolean mPreview;

        VideoCanvasConnector(IAVContext impl) {
            mVideoImpl = impl.getVideoService();
        }

        void setRenderView(BigoRendererView view) {
            // The old view's listener is removed only while its observer is alive, since Android's
            // ViewTreeObserver throws on a dead observer. Pushing the background at the end marks
            // the layout invalid and queues a refresh.
            if (mRenderView != null && mRenderView.getViewTreeObserver().isAlive()) {
                mRenderView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            mRenderView = view;
            mRenderView.getViewTreeObserver().addOnGlobalLayoutListener(this);
            mRenderView.setBackgroundCallBack(this);
            setRenderBackground(mRenderView.getBackGroundBitmap(), mRenderView.getBackGroundBitmapWidth(), mRenderView.getBackGroundBitmapHeight());
        }

        private void updateLocalUid() {
            // When the uid goes from 0 to a real value, the last map is dropped so the next pass
            // always sends. The uid is then copied into the local canvas, and any remote canvas
            // under the same uid is removed so the local user is not laid out twice.
            if (mLocalUid == 0 && mAvContext.getMediaSdkState().uid != 0) {
                mLastRenderInfoMap = null;
            }

            mLocalUid = mAvContext.getMediaSdkState().uid;
            if (mLocalCanvas != null) {
                mLocalCanvas.uid = mLocalUid;
            }

            // 本端用户不保留在远端canvas中
            mRemoteCanvas.remove(mLocalUid);
        }

        void setupLocalVideo(@NonNull VideoCanvas canvas) {
            Log.i(TAG, "setupLocalVideo: " + canvas);
            // A null rendererCanvas detaches the current local canvas and refreshes; if no local
            // canvas with a renderer exists, nothing happens. A new canvas refreshes right away
            // only once it has a size; otherwise its callback brings a later refresh.
            if (canvas.rendererCanvas == null) {
                if (mLocalCanvas != null && mLocalCanvas.rendererCanvas != null) {
                    mLocalCanvas.rendererCanvas.setCallback(null);
                    mLocalCanvas = null;
                    refreshCanvas(false);
                }
                return;
            }
            canvas.uid = mLocalUid;

            mLocalCanvas = canvas;
            mLocalCanvas.rendererCanvas.setCallback(this);

            if (mLocalCanvas.rendererCanvas.getWidth() != 0
                    && mLocalCanvas.rendererCanvas.getHeight() != 0) {
                refreshCanvas(false);
            }
        }

        void setupRemoteVideo(@NonNull VideoCanvas canvas) {
            Log.i(TAG, "setupRemoteVideo: " + canvas);
            // A null rendererCanvas removes that uid's canvas and always queues a refresh, even if
            // none was registered. uid 0 is rejected for new canvases, and a second canvas for a
            // known uid replaces the first entry.
            if (canvas.rendererCanvas == null) {
                VideoCanvas remote = mRemoteCanvas.get(canvas.uid);
                if (remote != null && remote.rendererCanvas != null) {
                    remote.rendererCanvas.setCallback(null);
                }

                mRemoteCanvas.remove(canvas.uid);

                refreshCanvas(false);

                return;
            }

            if (canvas.uid == 0) {
                Log.w(TAG, "remote video canvas must specify uid");
                return;
            }

            mRemoteCanvas.put(canvas.uid, canvas);

            canvas.rendererCanvas.setCallback(this);

            if (canvas.rendererCanvas.getWidth() != 0
                    && canvas.rendererCanvas.getHeight() != 0) {
                refreshCanvas(false);
            }
        }

        void setPreview(boolean preview) {
            mPreview = preview;
            refreshCanvas(false);
        }

        @Override
        public void onInvalidate() {
            // Removing before posting keeps at most one refresh worker queued. The worker calls
            // onGlobalLayout, which consumes the flag set here, so the refresh happens even if no
            // layout pass follows.
            mInvalidated = true;
            mUiHandler.removeCallbacks(refreshSeatsWoker);
            mUiHandler.postAtFrontOfQueue(refreshSeatsWoker);
        }

        Runnable refreshSeatsWoker = new Runnable() {
            @Override
            public void run() {
                onGlobalLayout();
            }
        };

        @Override
        public void onGlobalLayout() {
            Log.i(TAG, "onGlobalLayout");
            // Global layout fires for any layout in the tree. A refresh runs only after something
            // marked the layout invalid. The flag is cleared first, so a pass that is abandoned
            // while waiting for layout can set it again for the next global layout.
            if (mInvalidated) {
                mInvalidated = false;
                // An immediate refresh runs on the thread that delivers the layout event and
                // cancels any queued deferred one.
                refreshCanvas(true);
            }
        }

        @Override
        public void onBitmapChanged(Bitmap bitmap, int width, int height) {
            setRenderBackground(bitmap, width, height);
        }

        private void setRenderBackground(Bitmap bitmap, int width, int height) {
            // The bitmap goes to the video service first. Setting the flag makes the next global
            // layout refresh as well, in addition to the deferred refresh queued here.
            mAvContext.getVideoService().takeSnapshot(bitmap, width, height);
            mInvalidated = true;
            refreshCanvas(false);
        }

        /**
         * Synchronized because channel callbacks may call in off the main thread while the
         * pending-task field is read and written. Immediate mode cancels the queued task and runs
         * the pass on the calling thread. Deferred mode queues at most one task at the front of
         * the main queue and ignores further requests until it runs, since that run reads the
         * latest state anyway.
         */
        private synchronized void refreshCanvas(boolean immediate) {
            Log.i(TAG, "refreshCanvas: " + immediate);
            if (immediate) {
                if (mPendingRefreshCanvasTask != null) {
                    mUiHandler.removeCallbacks(mPendingRefreshCanvasTask);
                }
                doRefreshCanvas();
            } else if (mPendingRefreshCanvasTask == null) {
                mPendingRefreshCanvasTask = this::doRefreshCanvas;

                mUiHandler.postAtFrontOfQueue(mPendingRefreshCanvasTask);
            }
        }

        private void doRefreshCanvas() {
            Log.i(TAG, "doRefreshCanvas");

            // Cleared before any early return, so requests made during or after this pass can
            // queue a new one.
            mPendingRefreshCanvasTask = null;

            // An absent, detached or unmeasured view ends the pass with nothing sent; a later
            // attach, layout or setup call has to request another refresh.
            if (mRenderView == null || !mRenderView.isAttached() || mRenderView.getWidth() == 0 || mRenderView.getHeight() == 0) {
                Log.w(TAG, "doRefreshCanvas return for invalid state: " + mRenderView);
                return;
            }
            updateLocalUid();


            int surfaceWidth = mRenderView.getSurfaceView().getWidth();
            int surfaceHeight = mRenderView.getSurfaceView().getHeight();
            // 1 when the surface size differs from the size last sent; the map comparison below
            // can also set it.
            int sizeChanged = (surfaceWidth != mWidthBase) || (surfaceHeight != mHeightBase) ? 1 : 0;

            // Insertion order follows the sorted canvas order, so seats filled first keep their
            // position in the map given to the video service.
            Map<Integer, VideoRenderInfo> renderInfoMap = new LinkedHashMap<>();

            // With any remote canvas, every attached canvas, local included, is placed by mic
            // seat; otherwise only preview mode yields an entry.
            if (mRemoteCanvas.size() > 0) {
                List<VideoCanvas> canvasList = new ArrayList<>();

                if (mLocalCanvas != null) {
                    if (mLocalCanvas.uid == 0) {
                        Log.w(TAG, "local canvas invalid: " + mLocalCanvas);
                    }
                    if (mLocalCanvas.rendererCanvas != null && mLocalCanvas.rendererCanvas.isAttached())
                        canvasList.add(mLocalCanvas);
                }

                for (int i = 0; i < mRemoteCanvas.size(); i++) {
                    long key = mRemoteCanvas.keyAt(i);
                    VideoCanvas canvas = mRemoteCanvas.get(key);
                    if (canvas.rendererCanvas != null && canvas.rendererCanvas.isAttached())
                        canvasList.add(canvas);
                }

                // Sorting uses VideoCanvas's natural order and decides which user keeps a seat
                // when two share one.
                Collections.sort(canvasList);
                // 不在麦上的用户不设置画面
                Map<Long, ChannelMicUser> micUserMap = mAvContext.getChannelManager().getChannelUser();
                for (VideoCanvas canvas : canvasList) {

                    ChannelMicUser micUser = micUserMap.get(canvas.uid);
                    if (micUser == null) {
                        Log.w(TAG, "user not in mic now, can not set canvas: " + canvas.uid);
                        continue;
                    }

                    if (canvas.rendererCanvas == null || !(canvas.rendererCanvas.isAttached())) {
                        Log.w(TAG, "rendererCanvas has remove from layout: " + canvas.uid);
                        continue;
                    }

                    // Null means the canvas is not inside the renderer view, so it is left out
                    // rather than ending the pass.
                    VideoRenderInfo renderInfo = calculateRenderInfo(canvas, surfaceWidth, surfaceHeight);
                    if (renderInfo == null) {
                        continue;
                    }

                    // An empty rectangle while the canvas still awaits layout means it has not
                    // been measured. The whole pass stops with nothing sent, and the flag makes
                    // the next global layout retry.
                    if (renderInfo.clipBounds.isEmpty() && canvas.rendererCanvas != null && canvas.rendererCanvas.isLayoutRequested()) {
                        Log.i(TAG, "waiting for layout to get correct render bound");
                        mInvalidated = true;
                        return;
                    }

                    VideoRenderInfo oldRenderInfo = renderInfoMap.get(micUser.micNum);
                    if (oldRenderInfo == null) {
                        renderInfoMap.put(micUser.micNum, renderInfo);
                    } else {
                        //同一麦位上出现两个用户时需要处理。
                        ChannelMicUser micUser1 = micUserMap.get(oldRenderInfo.uid);
                        ChannelMicUser micUser2 = micUser;
                        Log.w(TAG, "two user in same seat,it may happen in pk mode, user1: " + micUser1 + ",user2: " + micUser2);
                        //自增麦位索引，直到索引没有其他的user，比如两个主播麦位原本都是2，则展示分别为2,3。
                        int seat = micUser.micNum;
                        // The bump moves up one seat at a time. Example: sorted users A on seat 2,
                        // B on 2 and C on 3 end up as A on 2, B on 3 and C on 4.
                        while (renderInfoMap.containsKey(seat)) {
                            seat += 1;
                        }
                        renderInfoMap.put(seat, renderInfo);
                    }
                }
            } else if (mPreview) {
                // Seat 0 gets the local canvas's rectangle, or the whole surface under the local
                // uid when no local canvas is set. Example: a 720 by 1280 surface gives clip (0,
                // 0, 720, 1280).
                VideoRenderInfo renderInfo;
                if (mLocalCanvas != null) {
                    renderInfo = calculateRenderInfo(mLocalCanvas, surfaceWidth, surfaceHeight);
                } else {
                    renderInfo = new VideoRenderInfo(mLocalUid);
                    renderInfo.setClipBounds(0, 0, surfaceWidth, surfaceHeight);
                }
                if (renderInfo != null) {
                    renderInfoMap.put(0, renderInfo);
                }
            }

            // Sends when there is no previous map, when the entry count changed, or when any
            // seat's info differs by VideoRenderInfo.equals. Example: last {1:A, 2:B} and new
            // {1:A, 2:C} send; two empty maps with an unchanged surface do not.
            if (mLastRenderInfoMap != null && mLastRenderInfoMap.size() == renderInfoMap.size()) {
                for (Map.Entry<Integer, VideoRenderInfo> e : mLastRenderInfoMap.entrySet()) {
                    if (!e.getValue().equals(renderInfoMap.get(e.getKey()))) {
                        sizeChanged = 1;
                        break;
                    }
                }
            } else {
                sizeChanged = 1;
            }

            if (sizeChanged == 1) {
                // Base size and map are recorded before sending, so the next pass compares against
                // exactly what was sent.
                mWidthBase = (short) surfaceWidth;
                mHeightBase = (short) surfaceHeight;
                mLastRenderInfoMap = renderInfoMap;
                mVideoImpl.setRenderInfos(renderInfoMap, mWidthBase, mHeightBase);
            } else {
                Log.i(TAG, "ignore for same as last render info: " + mLastRenderInfoMap);
            }
        }

        @Nullable
        private VideoRenderInfo calculateRenderInfo(VideoCanvas canvas, int surfaceWidth, int surfaceHeight) {
            if (canvas == null || canvas.rendererCanvas == null) {
                return null;
            }

            RendererCanvas rendererCanvas = canvas.rendererCanvas;

            int left = 0;
            int top = 0;

            // 累加各级父view的偏移，直到BigoRendererView
            View view = rendererCanvas;
            while (view != mRenderView) {
                left = (int) (left + view.getX());
                top = (int) (top + view.getY());

                if (view.getParent() == null || !(view.getParent() instanceof View)) {
                    Log.e(TAG, "can not find BigoRendererView for: " + canvas.uid);
                    return null;
                }

                view = (View) view.getParent();
            }
            int right = left + rendererCanvas.getWidth();
            int bottom = top + rendererCanvas.getHeight();

            // Clamping keeps the clip on the surface. Example: on a 720-wide surface, left -20
            // with width 200 becomes left 0 and right 180.
            left = left < 0 ? 0 : left;
            top = top < 0 ? 0 : top;
            right = right > surfaceWidth ? surfaceWidth : right;
            bottom = bottom > surfaceHeight ? surfaceHeight : bottom;

            VideoRenderInfo renderInfo = new VideoRenderInfo(canvas.uid, canvas.renderMode, canvas.orientation);
            renderInfo.setClipBounds(left, top, right, bottom);
            return renderInfo;
        }

        void reset() {
            // Clears the uid, flags and callbacks, and drops the last map and base size so the
            // first refresh afterwards always sends. A deferred refresh still queued returns early
            // once mRenderView is null.
            mLocalUid = 0;
            mInvalidated = false;
            mPreview = false;
            if (mLocalCanvas != null) {
                if (mLocalCanvas.rendererCanvas != null) {
                    mLocalCanvas.rendererCanvas.setCallback(null);
                }
                mLocalCanvas = null;
            }

            // Callbacks are cleared before the array is emptied below, while the entries are still
            // reachable.
            for (int i = 0; i < mRemoteCanvas.size(); i++) {
                long key = mRemoteCanvas.keyAt(i);
                VideoCanvas canvas = mRemoteCanvas.get(key);
                if (canvas.rendererCanvas != null) {
                    canvas.rendererCanvas.setCallback(null);
                }
            }

            mLastRenderInfoMap = null;
            mWidthBase = 0;
            mHeightBase = 0;

            mRemoteCanvas.clear();
            if (mRenderView != null) {
                if (mRenderView.getViewTreeObserver().isAlive()) {
                    mRenderView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                mRenderView.setBackgroundCallBack(null);
                mRenderView = null;
            }
        }
    }


    @Override
    public void switchCamera() {
        VideoService videoService = mAvContext.getVideoService();
        if (videoService != null) {
            videoService.releaseVideo();
        }
    }

    @Override
    public boolean isCameraTorchSupported() {
        return mAvContext.getVideoService().isPreviewing();
    }

    @Override
    public void setCameraTorchOn(boolean enable) {
        mAvContext.getVideoService().setMirror(enable);
    }

    @Override
    public void setBeautifyStrength(int value) {
        mAvContext.getVideoService().setPreviewMode(value);
    }


    @Override
    public void setBeautifyBigEye(int value) {
        mAvContext.getVideoService().setFrameRate(value);
    }

    @Override
    public void setBeautifyThinFace(int value) {
        mAvContext.getVideoService().setBitrate(value);
    }

    @Override
    public void setBeautifyFilter(String path, int index) {
        mAvContext.getVideoService().setWatermark(path, index);
    }

    @Override
    public void setBeautifySkinWhite(String path, int value) {
        mAvContext.getVideoService().setSticker(path, value);
    }

    /**
     * 设置挂在饰品
     */
    @Override
    public void setSticker(String path) {
        mAvContext.getVideoService().setFilter(path);
    }

    @Override
    public void enableVenusEngine(String ns) {
        mAvContext.getVideoService().setStyle(ns);
    }

    @Override
    public void setVideoConfigs(Map<Integer, Integer> params) {
        mAvContext.getVideoService().setDeviceRotations(params);
    }

    @Override
    public void setVideoRateArrays(int[] temp, int[] bg_strength, int[] clean_strength, int[] white_strength, int[] thin_strength, int[] bigEye_strength, int[] beauty_list) {
        mAvContext.getVideoService().setBeautyParams(temp, bg_strength, clean_strength, white_strength, thin_strength, bigEye_strength, beauty_list);
    }

    @Override
    public void setOnVideoPlaySmoothStatusListener(OnVideoPlaySmoothStatusListener listener) {
        // Only the listener inside the wrapper changes; the wrapper stays registered with the
        // video service from the constructor.
        mVideoPlaySmoothStatusListener.setListener(listener);
    }

    @Override
    public boolean getVideoPlaySmoothStatus() {
        return mAvContext.getVideoService().isRecording();
    }

    @Override
    public void clearRenderView() {
        mAvContext.getVideoService().stopRecording();
    }

    @Override
    public boolean snapshot(int uid, OutputStream out) {
        return mAvContext.getVideoService().captureFrame(uid, out);
    }

    @Override
    public void setAllVideoMaxEncodeParams(int bitrate, int fps) {
        mAvContext.getVideoService().setResolution(bitrate, fps);
    }


    /**
     * 设置美颜回调对象
     */
    @Override
    public void setDrawFrameCallback(BigoBeautifyDrawFrameCallback callback) {
        mAvContext.getVideoService().setBeautifyCallback(callback);
    }

    /**
     * 传入自定义视频
     */
    @Override
    public void onDrawFrame(byte[] frame, int width, int height, int colorType, int rotation) {
        // Frame bytes and their format values go to the video service unchanged.
        mAvContext.getVideoService().pushYuv(frame, width, height, colorType, rotation);
    }

    /**
     * 是否支持指定的美颜美体效果等级
     */
    @Override
    public boolean isSuggestBeautyTypeEnable(int level) {
        // Answered from device checks on the context, without going through the video service.
        return DeviceUtils.isSupportedLevel(mAvContext.getContext(), level);
    }

    /**
     * 释放美颜美体资源
     */
    @Override
    public void releaseBeautyResource() {
        mAvContext.getVideoService().onActivityResume();
    }

    /**
     * 设置是否默认静音全部远端视频
     */
    @Override
    public void setDefaultMuteAllRemoteVideoStreams(boolean enable) {
        mAvContext.getVideoService().setBeautyEnabled(enable);

    }

    /**
     * <p>
     * 开关自定义视频采集输入
     * </p>
     */
    @Override
    public void enableCustomVideoCapture(boolean enable) {
        // Preview is set for both values of enable, which queues a refresh that, with no remote
        // canvases, lays out seat 0.
        mCanvasConnector.setPreview(true);
        mAvContext.getVideoService().setFlashEnabled(enable);
    }
}
