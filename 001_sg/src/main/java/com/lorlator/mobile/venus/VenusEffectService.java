/*
 * Wraps a native effects engine as a lazily created, process-wide singleton and routes the
 * engine's events back into Java. getInstance starts an event thread and reserves two shared EGL
 * pbuffer contexts while the native object is built. It then releases them and restores whatever
 * EGL context the caller had current. If the reservation fails, the engine is disabled, and any
 * later creation skips the EGL work. Rendering and GL-thread calls go to native code only when
 * ContextManager reports the current context as shared. Native code calls postEventFromNative:
 * with a null target it is answered synchronously, otherwise it is queued on the event thread.
 */
package com.lorlator.mobile.venus;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import androidx.annotation.Keep;

import com.google.gson.Gson;
import com.lorlator.mobile.nativeload.NativeLoader;
import com.lorlator.mobile.sharedcontext.ContextManager;

import java.lang.ref.WeakReference;
import java.util.EnumMap;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

@Keep
public class VenusEffectService
{
    /**
     * Besides tagging log lines, this interned string is the monitor that getInstance locks, so
     * creation is serialised against any other code that synchronises on the same literal.
     */
    private static final String TAG = "VenusEffectService";

    // load the native libraries the engine depends on
    static {
        // The static initialiser runs once, when the class is first used, so every native method
        // declared below has its library loaded before it can be called.
        NativeLoader.loadLibrary("c++_shared");
        NativeLoader.loadLibrary("sdkLog");
        NativeLoader.loadLibrary("sharedcontext");
        NativeLoader.loadLibrary("luajit");
        NativeLoader.loadLibrary("bigonnv2");
        NativeLoader.loadLibrary("bvtMobile");
        NativeLoader.loadLibrary("venus");
    }

    /**
     * some related resources, constants for sticker
     */
    /**
     * type of sticker effect
     */
    public static final int TYPE_STICKER = 1;
    /**
     * Public constants for callers. Nothing in this class reads them.
     */
    public static final int TYPE_GESTURE = 2;

    /**
     * type of segmentation
     */
    public static final int SEGMENT_TYPE_FOR_STICKER = 1;
    /**
     * These segmentation constants are likewise only exposed to callers and are not read here.
     */
    public static final int SEGMENT_TYPE_FOR_HAIR    = 2; // hair color sticker

    /**
     * keys for interface setup
     */
    public static final String INTERFACE_KEY_RECORDING_PAGE = "recording";

    /**
     * Page keys exposed to callers alongside INTERFACE_KEY_RECORDING_PAGE. Nothing in this class
     * reads them.
     */
    public static final String INTERFACE_KEY_EDITING_PAGE = "editing";

    /**
     * messages from native
     */
    private static final int MSG_LOAD_SOUND     = 1;
    /**
     * Message ids 1 to 7 are the sound messages. handleMessageSync answers each of them only when
     * a ReadyCheck handler is registered.
     */
    private static final int MSG_PLAY_SOUND     = 2;
    private static final int MSG_STOP_SOUND    = 3;
    private static final int MSG_UNLOAD_SOUND   = 4;
    private static final int MSG_RESUME_SOUND   = 5;
    private static final int MSG_PAUSE_SOUND    = 6;
    private static final int MSG_FADING_SOUND    = 7;
    /**
     * The remaining ids are not contiguous. MSG_SETUP_THREAD_PRIORITY is the only one handled
     * statically; the others go to the instance handler.
     */
    private static final int MSG_MASQUERADE = 11;
    private static final int MSG_HAIR_COLOR_STICKER = 21;
    private static final int MSG_START_TRANSITION = 25;
    private static final int MSG_SETUP_THREAD_PRIORITY = 26;
    private static final int MSG_ON_TRIGGER = 27;
    private static final int MSG_GET_IMAGE   = 28;
    private static final int MSG_PUBLISH_IMAGE = 29;
    private static final int MSG_CUSTOM_ANIMATION_STATE = 30;

    /**
     * Created and started inside getInstance before the first constructor call. The instance field
     * mEventHandler reads its looper during construction, so it must already be running by then.
     */
    private static HandlerThread    sEventThread = null;
    /**
     * Set to true by disableVenus and never reset here. Once true, getInstance skips all
     * shared-context reservation and only disables and constructs.
     */
    public static boolean sSharedContextFail = false;
    public static boolean sMatchWanted = true;
    public static int sTryTime = 0;
    public static int sOkTime = 0;
    public static int sOnlineCore = 0;
    public static int sTotalCore = 0;
    public static int sVenusCore = 0;
    public static int[] sFailReason;

    /**
     * number of shared contexts reserved while the instance is created
     */
    private static final int RESERVE_SHARED_CONTEXT_NUM = 2;
    private static final boolean CONFIG_RESERVE_SHARED = true;

    /**
     * Not assigned in Java. EventHandler treats zero as "no native object" and drops queued
     * events.
     */
    private long mNativeService = 0; //c++ class pointer

    /**
     * This initialiser dereferences sEventThread. That is why the constructor is private and
     * reached only from getInstance, after the thread has started.
     */
    private EventHandler mEventHandler = new EventHandler(this, sEventThread.getLooper());
    /**
     * Declared volatile so the unlocked first null check in getInstance never sees a partly
     * published instance.
     */
    private static volatile VenusEffectService sInstance = null;
    /**
     * Read on the native thread that raises MSG_SETUP_THREAD_PRIORITY. When false, that request is
     * acknowledged without changing the priority.
     */
    private static boolean sAllowHighPriority = true;
    /**
     * The listeners are held weakly, so a listener only the service refers to can be collected,
     * and events for it then count as unhandled. Callers must keep their own strong reference.
     */
    private static WeakReference<PublishImageCallback> sIOnPublishImageCb = new WeakReference<PublishImageCallback>(null);
    private static WeakReference<GetImageCallback> sIOnGetImageCb = new WeakReference<GetImageCallback>(null);
    private static WeakReference<TriggerCallback> sIOnTrigger = new WeakReference<TriggerCallback>(null);
    public static final int USER_EVENT_NOTHING = 0;
    public static final int USER_EVENT_FROZEN = 1;

    private static WeakReference<RequestCallback> sRequestCallback = new WeakReference<RequestCallback>(null);
    /**
     * A per-thread flag recording whether the current thread has already entered the native GL
     * thread state. It starts false on every thread, so each thread must enter on its own.
     */
    private static ThreadLocal<Boolean> sEnterThread = new ThreadLocal<Boolean>() {
        protected final Boolean initialValue() {
            return false;
        }
    };

    /**
     * Default sink used until setErrorReport installs a listener. It only logs, so native errors
     * are never lost silently, and the field is never null.
     */
    private static ErrorReportCallback sErrorReport = new ErrorReportCallback() {
        @Override
        public void onError(int errno) {
            Log.e(TAG, "[onError] lost error " + errno);
        }
    };

    /**
     * Same role as sErrorReport for statistics: it logs until setStatReport replaces it.
     */
    private static StatReportCallback sStatReport = new StatReportCallback() {
        @Override
        public void onStat(int statId) {
            Log.e(TAG, "[onStat] lost error " + statId);
        }
    };

    /**
     * Must be set before the first getInstance call, because both creation paths call onPreCreate
     * on it without a null check.
     */
    public static void setPreCreateCallback(PreCreateCallback cb) {
        sPreCreateCallback = cb;
    }

    /**
     * Lets native callbacks test for an instance without triggering creation as a side effect.
     */
    public static boolean hasInstance() {
        return (sInstance != null);
    }

    /**
     * Double-checked locking: the outer test avoids the lock once an instance exists, and the
     * inner test stops two racing threads from each building an engine.
     */
    public static VenusEffectService getInstance() {
        if (sInstance == null) {
            synchronized (TAG) {
                if (sInstance == null) {
                    // The event thread is started before construction, because the constructor's
                    // field initialiser needs its looper.
                    sEventThread = new HandlerThread(TAG);
                    sEventThread.start();

                    if (!sSharedContextFail) {
                        // The caller's current EGL context, display, and draw and read surfaces
                        // are saved, because making the reserved pbuffer contexts current below
                        // replaces them.
                        EGL10 egl = (EGL10)EGLContext.getEGL();
                        EGLContext savedContext = egl.eglGetCurrentContext();
                        EGLDisplay savedDisplay = egl.eglGetCurrentDisplay();
                        EGLSurface savedSurface = egl.eglGetCurrentSurface(EGL10.EGL_DRAW);
                        EGLSurface savedReadSurface  = egl.eglGetCurrentSurface(EGL10.EGL_READ);
                        // Captured before anything else is made current, so the shared marking can
                        // be restored together with the context.
                        boolean savedMark = ContextManager.isShared();
                        if (savedContext != EGL10.EGL_NO_CONTEXT) {
                            Log.e(TAG, "[getInstance] create venus on non-GLContext thread ");
                        } else {
                            Log.e(TAG, "[getInstance] create venus on GLContext thread " + Thread.currentThread().getName());
                        }
                        // Each reserved slot starts at 0. After a failed attempt the later slots
                        // stay 0, and the release loop below skips them.
                        long[] sharedContexts = new long[RESERVE_SHARED_CONTEXT_NUM];
                        boolean success = true;
                        for (int i = 0; i < RESERVE_SHARED_CONTEXT_NUM; i++) {
                            long ctx = 0;
                            // A tiny 4x4 pbuffer context is enough, since it only has to exist and
                            // be current while the native object is created.
                            ctx = ContextManager.createSharedPbufferContext(4, 4);
                            boolean valid = false;
                            if (ctx != 0) {
                                // A context counts as valid only if it was created (non-zero) and
                                // could be made current. For example, if the second context fails,
                                // the first stays in slot 0, success becomes false, and the loop
                                // stops.
                                if (ContextManager.makeCurrent(ctx) == EGL10.EGL_SUCCESS) {
                                    valid = true;
                                }
                            }
                            if (!valid) {
                                // The failed context is released at once instead of being stored,
                                // so only valid contexts remain in sharedContexts.
                                ContextManager.releaseSharedContext(ctx);
                                success = false;
                                break;
                            }
                            sharedContexts[i] = ctx;
                        }
                        if (!success) {
                            Log.e(TAG, "[getInstance][TEST] create shared context fail");
                            // A failed reservation disables the engine, but construction still
                            // goes ahead below. The flag set here also makes later creations take
                            // the else branch.
                            disableVenus();
                        } else {
                            Log.e(TAG, "[getInstance][TEST] create shared context ok ");
                        }
                        // The callback runs before the native object is built and before
                        // setVenusContext tells native code whether GLES 3.0 is enabled.
                        sPreCreateCallback.onPreCreate();
                        setVenusContext(ContextManager.isGLES30Enabled());
                        // The native object is created while the last successfully reserved
                        // context is still current.
                        VenusEffectService service = new VenusEffectService();
                        // The reserved contexts are needed only during construction, so every
                        // non-zero slot is released straight away.
                        for (long sharedContext : sharedContexts) {
                            if (sharedContext != 0) {
                                ContextManager.releaseSharedContext(sharedContext);
                            }
                        }
                        // The caller's context is put back only if one was current on entry. A
                        // thread that had none is left with whatever the releases leave current.
                        if (savedContext != EGL10.EGL_NO_CONTEXT) {
                            egl.eglMakeCurrent(savedDisplay, savedSurface, savedReadSurface, savedContext);
                            if (savedMark) {
                                // The shared marking is restored only if the caller's context was
                                // marked before the reservation started.
                                ContextManager.recoverMarkShared();
                            }
                            Log.e(TAG, "[getInstance] recover glContext " + Thread.currentThread().getName());
                        }
                        // Published only after the EGL state has been restored, so another thread
                        // never gets the instance mid-setup.
                        sInstance = service;
                    } else {
                        // This path is used when the engine was disabled earlier. It calls
                        // closeVenus again and builds an instance without touching EGL.
                        disableVenus();
                        sPreCreateCallback.onPreCreate();
                        sInstance = new VenusEffectService();
                    }
                }
            }
        }
        return sInstance;
    }

    static PreCreateCallback sPreCreateCallback = null;

    public interface PreCreateCallback {
        void onPreCreate();
    }

    public static void allowHighPriority(boolean allow) {
        sAllowHighPriority = allow;
    }

    /**
     * Calls closeVenus after setting the flag, so both the native side and future getInstance
     * calls see the engine as disabled.
     */
    public static void disableVenus() {
        sSharedContextFail = true;
        closeVenus();
    }

    public static native void setVenusContext(boolean support);
    public static native void setVenusPaths(String fileDir, String cacheDir);
    public static native void configMainThreadCVBO(boolean on);
    public static native void closeVenus();

    public static native boolean checkPermission(Context context) ;

    public static native int authorize(Context context, String actcode, String appkey , String version);

    public static native int requestAuth();

    public static native int requestPost(String contentInfo);

    public static native String requestCommInternal(String contentInfo);

    /**
     * Native code returns "status*body". The status is parsed, the body goes into response[0], and
     * response needs at least one slot. For example, "200*ok" gives index 3, state 200 and
     * response[0] = "ok".
     */
    public static int requestComm(String contentInfo, String[] response) {
        String netResult = requestCommInternal(contentInfo);
        // The native string must contain '*'. If it does not, indexOf returns -1 and the substring
        // call below throws.
        int index = netResult.indexOf("*");
        String status = netResult.substring(0, index) ;
        // Returned when the status part is not a valid integer, for example "abc*ok" gives -1000
        // with response[0] = "ok".
        int state =  -1000;
        try {
            state = Integer.valueOf(status) ;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        String result = netResult.substring(index + 1);
        response[0] = result ;
        return  state ;
    };

    public static native int getAuthorizeResult() ;

    public static native void setAuthorizeCallback(AuthorizeCallback cb);

    public interface AuthorizeCallback {
    }

    private VenusEffectService() {
        // The native side gets a weak reference to this object. postEventFromNative later uses it
        // to queue events for this instance, and it does not keep the instance alive.
        nativeCreate(new WeakReference<VenusEffectService>(this));
    }

    public native boolean loadMaterial(String modelDirPath, byte[] moduleBuf);

    public native void unloadMaterial();

    public native int getTriggerFlags();

    /**
     * The native render runs only when the current EGL context is marked shared. Otherwise the
     * frame is skipped, and the incoming flag is returned unchanged so callers see no effect
     * applied.
     */
    public int render(int flag, long timeStamp, boolean isShow, float[] faces, int faceCount, int[] faceId, int trackFaceCount, byte[] buffer, int width, int height, int lineSize, int imageFormat , int handleId
            , int screenOrientation, int isEditMode, float[] faceRectsIfNeeded, float[] facesOri, float[] out) {
        if (ContextManager.isShared()) {
            return native_render(flag, timeStamp, isShow, faces, faceCount, faceId, trackFaceCount, buffer, width, height, lineSize, imageFormat
                    , handleId, screenOrientation, isEditMode, faceRectsIfNeeded, facesOri, out) ;
        } else {
            Log.e(TAG, "[render] current context is NOT shared");
            return flag;
        }
    }

    public int render(int flag, long timeStamp, boolean isShow, float[] faces, int faceCount, int[] faceId, int trackFaceCount, byte[] buffer, int width, int height, int lineSize, int imageFormat , int handleId
            , int screenOrientation, int isEditMode, float[] faceRectsIfNeeded, float[] facesOri) {
        // Convenience overload that passes null as the optional out array.
        return render(flag, timeStamp, isShow, faces, faceCount, faceId, trackFaceCount, buffer, width, height, lineSize, imageFormat , handleId
                , screenOrientation, isEditMode, faceRectsIfNeeded, facesOri, null) ;
    }

    public boolean setRecordStart() {
        return onRecordStart();
    }

    private native boolean onRecordStart();

    public static void setOrientation(int orientation) {
        native_setOrientation(orientation);
    }

    private static native void native_setOrientation(int orientation);

    public boolean setRecordStop() {
        return onRecordStop();
    }

    private native boolean onRecordStop();

    /**
     * Replaces the previous weak listener. Passing null leaves a reference whose get() returns
     * null, which handleMessageSync treats as "no listener".
     */
    public static synchronized void setOnPublishImage(PublishImageCallback cb) {
        sIOnPublishImageCb = new WeakReference<PublishImageCallback>(cb);
    }

    /**
     * Synchronised with the setter, so a native callback thread reads a fully replaced reference.
     */
    private static synchronized PublishImageCallback getOnPublishImage() {
        return sIOnPublishImageCb.get();
    }

    public interface PublishImageCallback {
    }

    @Keep
    public static class ImageInfo {
        public int width;
        public int height;
        public float x;
        public float y;
        public byte[] imageArray;

        /**
         * Zeroed defaults. imageArray stays null until filled in.
         */
        public ImageInfo() {
            width = 0;
            height = 0;
            x = 0.0f;
            y = 0.0f;
            imageArray = null;
        }
    }

    /**
     * Same weak-reference contract as setOnPublishImage: a cleared or null listener makes
     * MSG_GET_IMAGE report true without calling anything.
     */
    public static synchronized void setOnGetImageCallback(GetImageCallback observer) {
        sIOnGetImageCb = new WeakReference<GetImageCallback>(observer);
    }

    private static synchronized GetImageCallback getOnGetImageCallback(){
        return sIOnGetImageCb.get();
    }

    public interface GetImageCallback {
        boolean onImageRequest();
    }

    /**
     * Held weakly as well. MSG_ON_TRIGGER reports true only while this listener is still
     * reachable.
     */
    public static synchronized void setOnTrigger(TriggerCallback observer) {
        sIOnTrigger = new WeakReference<TriggerCallback>(observer);
    }

    private static synchronized TriggerCallback getOnTrigger(){
        return sIOnTrigger.get();
    }
    public interface TriggerCallback {
    }
    /**
     * send a message to engine, custom defined
     */
    public boolean call(int msgId, float value) {
        // Passes the id and value straight to native code and returns its result unchanged.
        return native_call(msgId, value);
    }
    private native boolean native_call(int msgId, float value);

    /**
     * sensor related struct and interfaces
     */
    @Keep
    public static enum SENSOR_TYPE {
        /**
         * The native side refers to these constants by ordinal, so reordering them changes how
         * native code interprets them.
         */
        TOUCH ,
        ACCELEROMETER,
        GRAVITY,
        ORIENTATION,
        GYROSCOPE,
        MAGNETIC_FIELD,
        ROTATION_VECOTOR,
        LINEAR_ACCELERATION,
        SENSOR_NUM;
    }

    @Keep
    public static enum SENSOR_FREQ {
        /**
         * Also indexed by ordinal in addTypeAndFreq, so the order is part of the contract with
         * native code.
         */
        NORMAL ,
        UI,
        GAME,
        FASTER;
    }

    /**
     * Returns the map typed as Object so it can be handed around as an opaque value.
     * addTypeAndFreq casts it back.
     */
    private static Object newSensorEnumMap() {
        return (Object)(new EnumMap<SENSOR_TYPE, SENSOR_FREQ>(SENSOR_TYPE.class));
    }

    /**
     * Turns ordinals into constants. For example, type 1 with freq 2 stores ACCELEROMETER mapped
     * to GAME. An index outside either enum throws ArrayIndexOutOfBoundsException.
     */
    private static void addTypeAndFreq(Object map, int type, int freq) {
        EnumMap<SENSOR_TYPE, SENSOR_FREQ> mappedSensors = (EnumMap<SENSOR_TYPE, SENSOR_FREQ>)map;
        mappedSensors.put(SENSOR_TYPE.values()[type], SENSOR_FREQ.values()[freq]);
    }

    /**
     * Never returns null. With no instance, or when native code returns something other than an
     * EnumMap, the caller gets an empty map.
     */
    public EnumMap<SENSOR_TYPE, SENSOR_FREQ> getSensorFeatures() {
        if (!hasInstance()) return new EnumMap<SENSOR_TYPE, SENSOR_FREQ>(SENSOR_TYPE.class);

        EnumMap<SENSOR_TYPE, SENSOR_FREQ> result = null;
        Object res = native_getSensorFeatures();
        if (res instanceof EnumMap) {
            try {
                // The generic cast is unchecked, so the catch covers only an unexpected raw-type
                // failure. Entry types are not verified here.
                result = (EnumMap<SENSOR_TYPE, SENSOR_FREQ>)res;
            } catch (ClassCastException cce) {
                Log.e(TAG, "[getSensorFeatures] ClassCastException ", cce);
            }
        }
        // fall back to an empty map
        if (result == null) {
            result = new EnumMap<SENSOR_TYPE, SENSOR_FREQ>(SENSOR_TYPE.class);
        }
        return result;
    }

    private native Object native_getSensorFeatures();

    @Keep
    public static class SensorData {
        /**
         * Candidate values for the value field of touch samples: 1 is press, 2 is move and 3 is
         * release.
         */
        public static final int VALUE_TOUCH_PRESS = 1;
        public static final int VALUE_TOUCH_MOVE = 2;
        public static final int VALUE_TOUCH_RELEASE = 3;
        int code;
        int value;
        float x;
        float y;
        float z;
        float w;
        long timestamp;
        public SensorData(int code, int value, float x, float y, float z, float w, long timestamp) {
            this.code = code;
            this.value = value;
            this.x = x;
            this.y = y;
            this.z = z;
            this.w = w;
            this.timestamp = timestamp;
        }

        /**
         * Lets a caller reuse one instance for each new sample instead of allocating a new one.
         */
        public void update(int code, int value, float x, float y, float z, float w, long timestamp) {
            this.code = code;
            this.value = value;
            this.x = x;
            this.y = y;
            this.z = z;
            this.w = w;
            this.timestamp = timestamp;
        }
    }

    /**
     * The enum is sent as its ordinal, so native code and SENSOR_TYPE must agree on the order.
     */
    public void updateSensor(SENSOR_TYPE type, SensorData sensor) {
        native_updateSensor(type.ordinal(), sensor);
    }

    /**
     * Passes a window of the array: start is the first index and length the number of entries.
     * Both go to native code unchecked.
     */
    public void updateSensors(SENSOR_TYPE type, SensorData[] sensors, int start, int length) {
        native_updateSensors(type.ordinal(), sensors, start, length);
    }

    private native void native_updateSensor(int type, SensorData sensor);
    private native void native_updateSensors(int type, SensorData[] sensor, int start, int length);

    /**
     * request related struct and interfaces
     */
    @Keep
    public static enum REQUEST_TYPE {
        /**
         * pushResponse sends these by ordinal, so the order must match what native code expects.
         */
        PHOTO,
        VIDEO,
        AUDIO,
        TEXT,
        TEMPERATURE,
        LOCATION,
        WEATHER,
        NICK_NAME,
        USER_ID,
        BIRTH_DAY,
        USER_GRADE
    }

    public interface RequestCallback {
    }

    /**
     * The caller supplies the weak reference itself and must keep the referent alive. The
     * reference must be non-null, since getRequestCallback calls get() on it directly.
     */
    public static void setRequestCallback(WeakReference<RequestCallback> ref) {
        sRequestCallback = ref;
    }

    private static RequestCallback getRequestCallback() {
        return sRequestCallback.get();
    }

    /**
     * Requests from native code are dropped when no request listener is reachable.
     */
    private static void postRequestFromNative(int id, int type, int contentA, String contentB) {
        RequestCallback cbk = getRequestCallback();
        if (cbk == null) return ;

        REQUEST_TYPE.values();
    }

    /**
     * The request type is sent as its ordinal together with the two content values.
     */
    public void pushResponse(REQUEST_TYPE type, int contentA, String contentB) {
        native_pushResponse(type.ordinal(), contentA, contentB);
    }

    private native void native_pushResponse(int id, int contentA, String contentB);

    /**
     * A lighter render path without face data. It has the same shared-context guard and returns
     * the flag unchanged when skipped.
     */
    public int render2(int flag, long timeStamp, boolean isShow, byte[] buffer, int width, int height, int lineSize, int imageFormat) {
        if (ContextManager.isShared()) {
            return native_render2(flag, timeStamp, isShow, buffer, width, height, lineSize, imageFormat);
        } else {
            Log.e(TAG, "[render] current context is NOT shared");
            return flag;
        }
    }

    public native boolean isInitSuccess();
    public native int native_render(int flag, long timeStamp, boolean isShow, float[] faces, int faceCount, int[] faceId, int trackFaceCount, byte[] buffer, int width, int height, int lineSize, int imageFormat , int handleId
            , int screenOrientation, int isEditMode, float[] faceRectsIfNeeded, float[] facesOri, float[] out);

    public native void setFaceRects(float[] fullFaceRects, int faceCount);

    public native int native_render2(int flag, long timeStamp, boolean isShow, byte[] buffer, int width, int height, int lineSize, int imageFormat);

    public native void setFaceIDs(int[] faceIDs, int faceCount);

    public native void setFaceActions(int[] faceActions, int faceCount);

    public native void setOutputSize(int width, int height);

    public native String getStickerResult();

    /**
     * markEnter, markExit and isEnterThread touch only the calling thread's copy of the flag.
     */
    private static void markEnter() {
        sEnterThread.set(true);
    }

    private static void markExit() {
        sEnterThread.set(false);
    }

    private static boolean isEnterThread() {
        return sEnterThread.get();
    }

    /**
     * Calls native code at most once per thread until exitGLThread runs. Repeated calls on the
     * same thread are ignored, and the call is skipped entirely when the context is not shared.
     */
    public void enterGLThread() {
        if (ContextManager.isShared()) {
            if (!isEnterThread()) {
                native_enterGLThread();
                markEnter();
            }
        } else {
            Log.e(TAG, "[enterGLThread] current context is NOT shared");
        }
    }

    /**
     * Calls native code only if this same thread entered earlier, so an exit without a matching
     * enter does nothing.
     */
    public void exitGLThread() {
        if (ContextManager.isShared()) {
            if (isEnterThread()) {
                native_exitGLThread();
                markExit();
            }
        } else {
            Log.e(TAG, "[exitGLThread] current context is NOT shared");
        }
    }

    public native boolean teardownVenusInterface();

    public native boolean setupVenusInterfaceForActivity(int widgetName);

    public native void enableSmartEnhance(boolean enable, int fgGain, int bgGain);

    public native void native_enterGLThread();
    public native void native_exitGLThread();

    public native int[] getActiveAction();

    public native void setSoundEndOfPlay(String json, int loop);

    public native void setAllEndofPlay();

    public static native void setResourcePaths(String[] resources);

    public static native void removeAllResourcePaths();

    public static native void setAugmentedRealityTransform(float[] result);

    public native void nativePostEffectEnable(boolean enable);

    public native void setFaceliftLevel(int faceLiftType, int level, boolean isReset);

    public native void setFaceliftLevelforType(int faceLiftType, int level, int totalNum);

    public native boolean ReleaseFaceLift();

    public native void setStrengthForType(int type, float strength);

    public native float getMakeupStrengthByType(int type);

    public native int setMakeupForType(int type, String path);

    public native int removeMakeupByType(int faceBeautyType);

    public native boolean loadFaceBeauty();

    public native boolean unloadFaceBeauty();

    public native boolean setStrengthForFaceBeauty(int type, float strength);

    public native void setBlendShapeDatas(String[] blendShapeNames, float[] values, int length, float[] poses);

    public native void setTongue(float tongueStrength);

    public native void setCustomMaterial(CustomMaterial[] images);

    public native void clearCustomMaterial(int customTextureType);

    public native void setMaskTexture(int textureId, int width, int height, int textureType);

    public native boolean setMorphMaterial(MorphMaterial images);

    public native boolean updateMorphMaterial(MorphImageInfo imageInfo);

    public native void clearMorphMaterial();

    public native void setTextView(int textureType, TextView[] textViews);

    public native void showTextView(int testureType, boolean isShow);

    public native void clearTextView(int testureType);

    public static native void setDebugEnabled(boolean flag);

    public static native void setBigonnType(int type);

    public static native void setMakeupLevel(int level);

    public static native String getTimeCostStr();

    public static native void resetTimeCost();

    public static native void setWindowDefaultSize(int width, int height) ;

    public static native boolean blendFace(BlendMaterial left, BlendMaterial right, BlendMaterial overlay);

    public native void setMuglifeCustomMaterial(MuglifeCustomMaterial[] materials);

    public native void clearMuglifeCustomMaterial(int textureType);

    public native void resetStickerEffect();

    public native void enterFreezeFrame(boolean enter); //enter freezeframe mode

    public native void setCustomJsonString(String jsonString);

    public native boolean exec(String cmd);

    public native boolean exec2(String cmd);

    @Keep
    public static class CustomMaterial {
        /**
         * Identifier of the material slot, passed through to native code.
         */
        public int mMaterialId;
        public int mWidth;
        public int mHeight;
        public byte[] mBuffer;
        public int mTex;

        /**
         * Buffer-only form: mTex stays 0, so only the byte array describes the image.
         */
        public CustomMaterial(int materialId, int bitmapWidth, int bitmapHeight, byte[] array){
            mMaterialId = materialId;
            mWidth = bitmapWidth;
            mHeight = bitmapHeight;
            mBuffer = array;
            mTex = 0;
        }

        /**
         * Texture form: carries an existing GL texture id alongside the size and optional buffer.
         */
        public CustomMaterial(int materialId, int bitmapWidth, int bitmapHeight, byte[] array, int glTextureId){
            mMaterialId = materialId;
            mWidth = bitmapWidth;
            mHeight = bitmapHeight;
            mBuffer = array;
            mTex = glTextureId;
        }

    }

    @Keep
    public static class MorphImageInfo {
        /**
         * Landmark coordinates for the image held in the image field.
         */
        public float[] landmarks;
        public CustomMaterial image;
    }

    @Keep
    public static class MorphTransitionInfo {
        /**
         * The three arrays describe the show order and timings passed to native code.
         */
        public int[] showTime;
        public int[] transitionTime;
        public int[] showIndices;
    }

    @Keep
    public static class MorphMaterial {
        public MorphImageInfo[] imageInfos;
        public MorphTransitionInfo transitionInfo;
    }

    @Keep
    public static class TextView {
        /**
         * The position and size fields are ratios, presumably of the output frame; native code
         * interprets them.
         */
        public float xPosRatio;
        public float yPosRatio;
        public float widthRatio;
        public float heightRatio;
        public int showDurationMs;
        public boolean needTransition;
        public int textureId;
        public int red;
        public int green;
        public int blue;
    }

    @Keep
    public static class BlendMaterial {
        public MorphImageInfo imageInfo;
        public float[] angle;
    }

    @Keep
    public static class MuglifeCustomMaterial {
        public CustomMaterial mBaseMaterial;
        public byte[] mMask;
        public int mMaskWidth;
        public int mMaskHeight;
        public float[] mFaceData;

        /**
         * Wraps a base material with a mask and its size plus face data. The references are stored
         * as given, not copied.
         */
        public MuglifeCustomMaterial(CustomMaterial baseMaterial, byte[] mask, int maskWidth, int maskHeight, float[] faceData) {
            mBaseMaterial = baseMaterial;
            mMask = mask;
            mMaskWidth = maskWidth;
            mMaskHeight = maskHeight;
            mFaceData = faceData;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * native interface
     */
    private native void nativeCreate(Object object);

    private native void nativeRelease();

    /**
     * Frees the native object. After this, mNativeService is expected to be zero, which makes
     * EventHandler drop pending events.
     */
    private void release() {
        nativeRelease();
    }

    /**
     * Soundplayer part
     */
    private WeakReference<ReadyCheck> mSoundNotify;
    private WeakReference<VenusMarker> mMasqueradeStatusCallback;
    private WeakReference<VenusErrorCallback> mVenusErrorCallbackWP;
    private static WeakReference <HairColorStickerCallback> sHairColorStickerCallbackWP;
    private static WeakReference <StartTransitionCallback> sStartTransitionCallbackWP;
    private static WeakReference<SoundNotifyHandler> sCustomAnimationStateCallback;

    /**
     * Passing null clears the field itself instead of wrapping null, and the getter checks for
     * that.
     */
    public synchronized void setSoundNotifyHandler(ReadyCheck notify)
    {
        if(notify != null) {
            mSoundNotify = new WeakReference<ReadyCheck>(notify);
        } else {
            mSoundNotify = null;
        }
    }

    /**
     * Returns null both when no handler was set and when the weakly held one has been collected.
     * Every sound message treats either case as "lost".
     */
    private synchronized ReadyCheck getSoundNotifyHandler()
    {
        if (mSoundNotify != null) {
            return mSoundNotify.get();
        } else {
            return null;
        }
    }

    /**
     * Same null-clearing pattern as setSoundNotifyHandler. MSG_MASQUERADE succeeds only while this
     * listener is reachable.
     */
    public synchronized void setMasqueradeStatusCallback(VenusMarker cb) {
        if(cb != null) {
            mMasqueradeStatusCallback = new WeakReference<VenusMarker>(cb);
        } else {
            mMasqueradeStatusCallback = null;
        }
    }

    private synchronized VenusMarker getMasqueradeStatusCallback() {
        if(mMasqueradeStatusCallback != null) {
            return mMasqueradeStatusCallback.get();
        } else {
            return null;
        }
    }

    /**
     * Stored weakly with the same null-clearing rule as the other instance listeners.
     */
    public synchronized void setVenusErrorCallback (VenusErrorCallback cb) {
        if(cb != null) {
            mVenusErrorCallbackWP = new WeakReference<VenusErrorCallback>(cb);
        } else {
            mVenusErrorCallbackWP = null;
        }
    }

    public interface VenusErrorCallback {
        void callback(int res, int errorCode, int errorFuncPointNo);
    }

    public interface ReadyCheck {
        boolean isReady();
    }

    public interface VenusMarker {
    }

    /**
     * Static and synchronised, so it replaces the listener for every instance. Null clears it.
     */
    public static synchronized void setHairColorStickerCallback (HairColorStickerCallback cb) {
        if(cb != null) {
            sHairColorStickerCallbackWP = new WeakReference<HairColorStickerCallback>(cb);
        } else {
            sHairColorStickerCallbackWP = null;
        }
    }

    /**
     * Returns null when the listener was never set, was cleared, or has been collected.
     */
    private static synchronized HairColorStickerCallback geHairColorStickerCallback() {
        if( sHairColorStickerCallbackWP != null) {
            return sHairColorStickerCallbackWP.get();
        } else {
            return null;
        }
    }

    public interface HairColorStickerCallback {
    }

    public interface StartTransitionCallback {
    }

    /**
     * Static like the hair colour setter. handleMessageSync reads this field directly, without the
     * class lock.
     */
    public static synchronized void setStartTransitionCallback (StartTransitionCallback cb) {
        if(cb != null) {
            sStartTransitionCallbackWP = new WeakReference<StartTransitionCallback>(cb);
        } else {
            sStartTransitionCallbackWP = null;
        }
    }

    public interface SoundNotifyHandler {
    }

    /**
     * The listener for MSG_CUSTOM_ANIMATION_STATE uses the SoundNotifyHandler type. Null clears
     * it.
     */
    public static synchronized void setCustomAnimationStateCallback(SoundNotifyHandler observer) {
        if (observer != null) {
            sCustomAnimationStateCallback = new WeakReference<SoundNotifyHandler>(observer);
        } else {
            sCustomAnimationStateCallback = null;
        }
    }

    /**
     * Runs on sEventThread and receives the events that postEventFromNative queues for a specific
     * instance.
     */
    class EventHandler extends Handler
    {
        private VenusEffectService mService;

        public EventHandler(VenusEffectService service, Looper looper) {
            super(looper);
            mService = service;
        }

        @Override
        public void handleMessage(Message msg) {
            // A zero native pointer means the engine is gone, so queued events are dropped instead
            // of handled.
            if (mService.mNativeService == 0) {
                Log.w(TAG, "[handleMessage] went away with unhandled events");
                return;
            }

            if (msg == null) {
                Log.w(TAG, "[handleMessage] msg is null ??");
                return;
            }

            try {
                // Any message id that reaches this switch is logged and ignored.
                switch (msg.what) {
                    default:
                        Log.w(TAG, "[handleMessage] unknown msg , ignore");
                        break;
                }
            } catch (Exception e) {
                Log.e(TAG, "");
            }
        }
    };

    @Keep
    class SoundMsg {
        public int  loop;
        public String path;
        public int uid;
        public float initialFading;
        public float deltaFading;

        private SoundMsg() {}
    }

    /**
     * Gson returns null for a null JSON string, so a non-String payload gives null instead of an
     * exception. Malformed JSON still throws from fromJson.
     */
    private SoundMsg parseJson(Object obj) {
        Gson g = new Gson();
        String json = null;
        if (obj instanceof String) {
            json = (String)obj;
        }

        return g.fromJson(json, SoundMsg.class);
    }

    /**
     * Synchronous per-instance handling. The boolean goes back to native code through
     * postEventFromNative and means the event was accepted.
     */
    private boolean handleMessageSync(int msg, int arg1, int arg2, Object obj) {
        switch (msg) {
            // Loading is the only sound message whose answer comes from the listener, namely
            // isReady. The other sound messages return true once the listener exists.
            case MSG_LOAD_SOUND: {
                ReadyCheck cb = getSoundNotifyHandler();
                if (cb == null) {
                    Log.w(TAG, "[handleStaticMessage] Lost Message " + msg);
                    return false;
                }
                // The payload is parsed before the listener is asked, so malformed JSON throws to
                // the caller instead of returning false.
                parseJson(obj);
                return cb.isReady();
            }

            case MSG_STOP_SOUND: {
                ReadyCheck cb = getSoundNotifyHandler();
                if (cb == null) {
                    Log.w(TAG, "[handleStaticMessage] Lost Message " + msg);
                    return false;
                }
                parseJson(obj);
                return true;
            }

            case MSG_PLAY_SOUND: {
                ReadyCheck cb = getSoundNotifyHandler();
                if (cb == null) {
                    Log.w(TAG, "[handleStaticMessage] Lost Message " + msg);
                    return false;
                }
                parseJson(obj);
                return true;
            }
            case MSG_FADING_SOUND: {
                ReadyCheck cb = getSoundNotifyHandler();
                if (cb == null) {
                    Log.w(TAG, "[handleStaticMessage] Lost Message " + msg);
                    return false;
                }
                parseJson(obj);
                return true;
            }
            case MSG_UNLOAD_SOUND: {
                ReadyCheck cb = getSoundNotifyHandler();
                if (cb == null) {
                    Log.w(TAG, "[handleStaticMessage] Lost Message " + msg);
                    return false;
                }
                parseJson(obj);
                return true;
            }
            case MSG_PAUSE_SOUND: {
                ReadyCheck cb = getSoundNotifyHandler();
                if (cb == null) {
                    Log.w(TAG, "[handleStaticMessage] Lost Message " + msg);
                    return false;
                }
                parseJson(obj);
                return true;
            }
            case MSG_RESUME_SOUND: {
                ReadyCheck cb = getSoundNotifyHandler();
                if (cb == null) {
                    Log.w(TAG, "[handleStaticMessage] Lost Message " + msg);
                    return false;
                }
                parseJson(obj);
                return true;
            }

            // With no listener this returns true. With a listener it returns onImageRequest's
            // answer, or false if the payload is not an ImageInfo.
            case MSG_GET_IMAGE: {
                GetImageCallback cb = getOnGetImageCallback();
                if(cb != null) {
                    if(obj instanceof  ImageInfo) {
                        return cb.onImageRequest();
                    } else {
                        return false;
                    }
                } else {
                    return true;
                }
            }

            // True only when a listener is reachable and the payload is an Integer. Every other
            // combination gives false.
            case MSG_PUBLISH_IMAGE: {
                PublishImageCallback cb = getOnPublishImage();
                if(cb != null) {
                    if(obj instanceof Integer) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }

            case MSG_ON_TRIGGER: {
                TriggerCallback cb = getOnTrigger();
                if(cb != null) {
                    return true;
                } else {
                    return false;
                }
            }

            // No braces are needed because only the single local marker is declared, and every
            // path returns before the next case.
            case MSG_MASQUERADE:
                VenusMarker marker = getMasqueradeStatusCallback();
                if(marker == null) {
                    Log.w(TAG, "[handleStaticMessage] Lost Message " + msg);
                    return false;
                }
                return true;
            case MSG_HAIR_COLOR_STICKER: {
                HairColorStickerCallback cb = geHairColorStickerCallback();
                if ( cb != null) {
                    return true;
                } else {
                    return false;
                }
            }
            case MSG_START_TRANSITION: {
                // Read without the static lock, unlike the hair colour case, by copying the field
                // once before calling get.
                StartTransitionCallback cb =  sStartTransitionCallbackWP != null ? sStartTransitionCallbackWP.get() : null ;
                if ( cb != null) {
                    return true;
                } else {
                    return false;
                }
            }
            case MSG_CUSTOM_ANIMATION_STATE: {
                SoundNotifyHandler cb =  sCustomAnimationStateCallback != null ? sCustomAnimationStateCallback.get() : null ;
                if ( cb != null) {
                    return true;
                } else {
                    return false;
                }
            }
            default:
                Log.w(TAG, "[handleStaticMessage] unknown static msg , ignore " + msg);
                return false;
        }
    }

    /**
     * Handles only MSG_SETUP_THREAD_PRIORITY. For every other id it returns false, which tells
     * postEventFromNative to try the instance handler.
     */
    private static boolean handleStaticMessageSync(int msg, int arg1, int arg2, Object obj) {
        switch (msg) {
            case MSG_SETUP_THREAD_PRIORITY: {
                // When allowed, changes the priority of the calling thread, which is the native
                // thread that posted the event.
                if (sAllowHighPriority) {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                }
                return true;
            }
            default:
                Log.e(TAG, "[handleStaticMessageSync] lost msg " + msg);
        }
        return false;
    }

    /**
     * Null is ignored, so sErrorReport keeps its last value and postErrorReportFromNative never
     * dereferences null.
     */
    public static void setErrorReport(ErrorReportCallback report) {
        if (report != null) {
            sErrorReport = report;
        }
    }

    /**
     * Same rule as setErrorReport: null leaves the current statistics sink in place.
     */
    public static void setStatReport(StatReportCallback report) {
        if (report != null) {
            sStatReport = report;
        }
    }

    @Keep
    private static void postErrorReportFromNative(int errno, int para) {
        // Only errno is forwarded. The para argument is logged nowhere and not passed on.
        Log.e(TAG, "postErrorReportFromNative " + errno);
        sErrorReport.onError(errno);
    }

    @Keep
    private static void postStatReportFromNative(int statId, int contentA, int contentB, String contentC) {
        // Only statId reaches the listener. The remaining arguments stay here.
        Log.e(TAG, "postStatReportFromNative " + statId);
        sStatReport.onStat(statId);
    }

    /**
     * Entry point for native events. A null obj means a synchronous call, with the static handler
     * tried first and then the current instance. A non-null obj is the weak reference from
     * nativeCreate, and the event is queued on that instance's handler.
     */
    private static boolean postEventFromNative(Object obj, int msg, int arg1, int arg2, Object object) {
        Log.d(TAG, "[postEventFromNative] msg = " + msg);
        if (obj == null) {
            boolean isProcessing = handleStaticMessageSync(msg, arg1, arg2, object);
            if (isProcessing)
                return true;

            // hasInstance is checked first, so that getInstance below returns the existing engine
            // instead of building one on a native thread.
            if (hasInstance()) {
                return getInstance().handleMessageSync(msg, arg1, arg2, object);
            } else {
                Log.e(TAG, "[postEventFromNative] lost msg = " + msg);
                return false;
            }
        }
        // The cast assumes obj is the WeakReference passed to nativeCreate. A collected referent
        // means the event is dropped and false is returned.
        VenusEffectService engine = (VenusEffectService) ((WeakReference) obj).get();
        if (engine == null) {
            Log.w(TAG, "[postEventFromNative] lost msg = " + msg + " (object released)");
            return false;
        }

        if (engine.mEventHandler == null) {
            return true;
        }

        // The queued path always reports true, because handling happens later on the event thread
        // and its outcome cannot be returned.
        Message message = engine.mEventHandler.obtainMessage(msg, arg1, arg2, object);
        engine.mEventHandler.sendMessage(message);
        return true;
    }

    public static void setAudioVolumeCallback(AudioVolumeCallback callback) {
        Log.d(TAG, "[setAudioVolumeCallback] callback = " + callback);
        // Locking on the interface's class object gives the setter and getter one shared monitor,
        // so native reads see the latest callback.
        synchronized (AudioVolumeCallback.class) {
            sAudioVolumeCallback = callback;
        }
    }

    private static AudioVolumeCallback sAudioVolumeCallback;

    private static AudioVolumeCallback getAudioVolumeCallback() {
        synchronized (AudioVolumeCallback.class) {
            return sAudioVolumeCallback;
        }
    }

    /**
     * Native code polls the volume through this method. Without a callback it reports 0.0f, and
     * the flag argument is not used.
     */
    private static float getAudioVolumeFromNative(int flag) {
        AudioVolumeCallback callback = getAudioVolumeCallback();
        if (callback != null) {
            float volume = callback.getVolume();
            Log.d(TAG, "[getAudioVolumeFromNative] volume = " + volume);
            return volume;
        } else {
            Log.e(TAG, "[getAudioVolumeFromNative] has not callback.");
            return 0.0f;
        }
    }

    public interface AudioVolumeCallback {
        float getVolume();
    }

    public interface ErrorReportCallback {
        void onError(int errno);
    }

    public interface StatReportCallback {
        void onStat(int statId);
    }

    public native void simpleRender(int texId, int flags);
    public native void clean();
    public native void update();
    public native boolean setMixEffect(String json);
    public native boolean removeLastMixeffect(int flag);
    public native void setCurMixeffectRange(int index, int flag);
    public native void clearMixeffect();
    public native void updateFrameIndexAndPts(int frameIndex, int timestamp);
    public native void LuaGC();
    public native boolean setTouchMagic(String json);
    public native void startApplyTouchMagic(int x, int y);
    public native void stopApplyTouchMagic(int flag);
    public native boolean removeLastTouchMagic(int flag);
    public native void clearTouchMagic();
    public native void setParticleScale(float scale);
    public native float getParticleScale();
    public native void setParticleColor(int flag);
    public native int getParticleColor();
    public native void startPreviewTouchMagic(int textureId);
    public native void stopPreviewTouchMagic();
    public native void storeTouchMagicState();
    public native void restoreTouchMagicState(boolean flag);
}
