/*
 * Applies face effects to camera textures through VenusEffectService: eye scaling, face slimming,
 * per-type face lift and sticker materials. Engine creation, material loading and unloading, and
 * eye and face level changes run on renderHandler's looper, as messages 0 to 3 or as posted
 * runnables. process and detachFromGl run on the calling thread and keep that thread's
 * framebuffers, flip program and cached size in ThreadLocals. updateParams reads the ParamStore,
 * sets face lift levels at once and queues the rest, while shouldRender checks the same keys to
 * decide whether a frame needs processing. Rendering waits until initState reaches 2, and
 * callbacks travel inside messages as WeakReferences.
 */
package sg.lorlelia.beautysdk.effect.venus;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.res.AssetManager;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Pair;
import android.widget.Toast;

import com.lorlator.mobile.sharedcontext.ContextManager;
import com.lorlator.mobile.venus.VenusEffectService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import sg.lorlelia.beautysdk.ARControllerConstant;
import sg.lorlelia.beautysdk.FaceArRenderParam;
import sg.lorlelia.beautysdk.ParamStore;
import sg.lorlelia.beautysdk.buffer.FrameBuffer2;
import sg.lorlelia.beautysdk.effect.listener.EffectAction;
import sg.lorlelia.beautysdk.effect.listener.EffectFlagListener;
import sg.lorlelia.beautysdk.effect.listener.EffectIntListener;
import sg.lorlelia.beautysdk.effect.listener.EffectRenderListener;
import sg.lorlelia.beautysdk.effect.venus.gl.FlipRenderProgram;
import sg.lorlelia.beautysdk.effect.venus.gl.GlTextureHolder;
import sg.lorlelia.beautysdk.effect.venus.gl.GlTextureOwner;
import sg.lorlelia.beautysdk.util.Logger;

public final class EffectHelloSpi implements EffectRenderListener {
    /**
     * The thread and handler are not created here; renderHandler must be assigned before
     * updateParams runs, because updateParams, loadMaterial and unloadMaterial post to it
     * directly.
     */
    public HandlerThread renderThread;
    public VenusMessageHandler renderHandler;

    /**
     * Created only by message 0 on the render thread, so shouldRender, process and detachFromGl
     * read it only after initState is 2.
     */
    private Sticker2 sticker;
    private long createdAt = 0;

    public Context context = null;
    /**
     * Last eye and face levels applied on the render thread; a negative incoming value leaves them
     * unchanged, and detachFromGl sets both to 0.
     */
    int faceSlimLevel = 0;
    int eyeScaleLevel = 0;
    /**
     * Holds one slot per face lift type: index i maps to type i + 1 in setFaceliftLevelforType, so
     * a type count of 5 gives 4 slots for types 1 to 4. A slot is compared with the incoming value
     * so the engine is only called for types whose level changed.
     */
    private int[] faceLiftLevels = new int[ARControllerConstant.FaceLiftType.FL_MAX_TYPE.intValue() - 1];
    private int performanceMode = 0;
    /**
     * Sticky flag that shouldRender and updateParams update from FaceLiftState; when no face_lift
     * entry is present the previous value is kept.
     */
    private boolean faceLiftEnabled = false;

    /**
     * Each thread that calls get() receives its own instance built by initialValue. After
     * remove(), the next get() builds a fresh one, which is how process swaps in new framebuffers.
     */
    private ThreadLocal<GlTextureHolder> textureResources = new ThreadLocal() {
        @Override
        protected final Object initialValue() {
            return new GlTextureHolder();
        }
    };
    private ThreadLocal<FlipRenderProgram> programResources = new ThreadLocal() {
        @Override
        protected final Object initialValue() {
            return new FlipRenderProgram();
        }
    };
    private ThreadLocal<GlTextureOwner> flipResources = new ThreadLocal() {
        @Override
        protected final Object initialValue() {
            return new GlTextureOwner();
        }
    };
    /**
     * Per-thread frame size for which that thread's framebuffers were built; 0 means none, so the
     * first frame always triggers allocation.
     */
    private ThreadLocal<Integer> widthCache = new ThreadLocal() {
        @Override
        protected final Object initialValue() {
            return 0;
        }
    };
    private ThreadLocal<Integer> heightCache = new ThreadLocal() {
        @Override
        protected final Object initialValue() {
            return 0;
        }
    };

    // Set to 2 once the Venus engine has been created on the render thread
    public AtomicInteger initState = new AtomicInteger(0);

    /**
     * Refreshed from getAuthorizeResult at engine creation, on every queued level update and on
     * every material load; only a result of 0 counts as success, and any other result also shows a
     * Toast with the code.
     */
    boolean licenseOk = false;
    public String venusDataPath = "";
    public String modelsPath = "";
    private static final String materialRootPath =
            Environment.getExternalStorageDirectory().getAbsolutePath() + "/materialroot/";
    /**
     * Set on the render thread only after showSticker succeeds and cleared after unload, while
     * stickerResourcePath changes on the caller thread as soon as a request is queued.
     */
    private String loadedMaterialPath = "";
    private String stickerResourcePath = "";

    @Override
    public final boolean shouldRender(ParamStore params) {
        boolean stickerChanged;
        String stickerPath = params.getOrDefault("sticker_resource_path", stickerResourcePath);
        int currentEyeLevel = params.getOrDefault("eye_scale_strength", eyeScaleLevel).intValue();
        int currentFaceLevel = params.getOrDefault("face_slim_strength", faceSlimLevel).intValue();
        FaceLiftState fl = params.getTyped("face_lift", FaceLiftState.class);
        // When face_lift is absent, the earlier flag stays in place, so face lift turned on once
        // keeps rendering on until a FaceLiftState reports no update or detachFromGl clears it.
        boolean changed = fl != null ? fl.needsUpdate() : faceLiftEnabled;
        faceLiftEnabled = changed;
        int stickerStatus = initState.get();
        if (stickerStatus == 2) {
            if (sticker.status == Sticker2.STATUS.RENDER_RUN || sticker.status == Sticker2.STATUS.RENDER_BACKUP) {
                stickerChanged = true;
            } else {
                stickerChanged = false;
            }
            if (stickerChanged || !"".equals(stickerPath) || currentEyeLevel > 0 || currentFaceLevel > 0 || faceLiftEnabled) {
                return true;
            }
            return false;
        }
        stickerChanged = false;
        if (stickerChanged) {
            return true;
        }
        return false;
    }

    @Override
    public final void updateParams(ParamStore params, int width, int height) {
        int currentEyeLevel;
        int currentFaceLevel;
        FaceLiftState fl;
        String stickerPath = params.getOrDefault("sticker_resource_path", stickerResourcePath);
        currentEyeLevel = params.getOrDefault("eye_scale_strength", eyeScaleLevel).intValue();
        currentFaceLevel = params.getOrDefault("face_slim_strength", faceSlimLevel).intValue();
        EffectIntListener intCb = (EffectIntListener) params.get("sticker_load_callback");
        EffectAction actionCb = (EffectAction) params.get("sticker_unload_callback");
        int performance = params.getOrDefault("performance_mode", performanceMode).intValue();
        fl = params.getTyped("face_lift", FaceLiftState.class);
        // resetDone is a static flag on FaceLiftState; it is consumed once here, releasing face
        // lift on an existing service and then clearing the flag so later calls do not release
        // again.
        if (FaceLiftState.resetDone) {
            if (VenusEffectService.hasInstance() &&
                    !VenusEffectService.getInstance().ReleaseFaceLift()) {
                Logger.error("EffectHelloSpi", "VenusEffectService ReleaseFaceLift ERROR");
            }
            FaceLiftState.resetDone = false;
        }
        // Only types whose value differs from faceLiftLevels reach the engine. Example: stored [0,
        // 30], snapshot [0, 40] sends only type 2 with strength 40 and the current performance
        // mode.
        if (fl != null && fl.needsUpdate()) {
            if (fl.pending) {
                Pair snap = fl.snapshot();
                for (int i = 0; i < ((int[]) snap.first).length; i++) {
                    int v = ((int[]) snap.first)[i];
                    boolean changed = faceLiftLevels[i] != v;
                    faceLiftLevels[i] = v;
                    if (changed) {
                        Logger.error("EffectHelloSpi", "[FACE] setFaceliftLevelforType type = " + (i + 1) + " Strength = " + v);
                        VenusEffectService.getInstance().setFaceliftLevelforType(i + 1, v, performance);
                    }
                }
            }
            faceLiftEnabled |= fl.changed;
        }
        // The captured levels are compared with the fields on the render thread, not here, so that
        // reads and writes of eyeScaleLevel and faceSlimLevel stay on one thread.
        renderHandler.post(new Runnable() {
            @Override
            public final void run() {
                // Level changes that arrive before engine creation finishes are dropped rather
                // than queued, because eyeScaleLevel and faceSlimLevel are not updated on this
                // path.
                if (initState.get() != 2) {
                    Logger.error("EffectHelloSpi", "run: venus is not inited");
                    return;
                }
                int authResult = VenusEffectService.getAuthorizeResult();
                licenseOk = authResult == 0;
                if (authResult != 0) {
                    Toast.makeText(context, "authorize " + authResult, Toast.LENGTH_LONG).show();
                }
                // The update goes ahead when at least one level is non-negative and at least one
                // differs from its stored value; a negative level keeps the stored one. Example:
                // eye -1 with face 20 and stored face 10 updates only faceSlimLevel to 20.
                if ((currentEyeLevel >= 0 || currentFaceLevel >= 0) && (
                        currentEyeLevel != eyeScaleLevel || currentFaceLevel != faceSlimLevel)) {
                    if (currentEyeLevel >= 0) {
                        eyeScaleLevel = currentEyeLevel;
                    }
                    if (currentFaceLevel >= 0) {
                        faceSlimLevel = currentFaceLevel;
                    }
                    // Scales are applied before truncation to int: eye level 50 becomes type 1
                    // strength 80, and face level 50 becomes type 2 strength 35. Performance mode
                    // is fixed at 0 here.
                    VenusEffectService.getInstance().setFaceliftLevelforType(1, (int) (eyeScaleLevel * 1.6f), 0);
                    VenusEffectService.getInstance().setFaceliftLevelforType(2, (int) (faceSlimLevel * 0.7f), 0);
                    Logger.info("EffectHelloSpi", "setFaceliftLevel.  mCurrentEyeLevel = " + eyeScaleLevel + " mCurrentFaceLevel = " + faceSlimLevel);
                }
            }
        });
        // Comparing against stickerResourcePath, which loadMaterial and unloadMaterial update at
        // once, means repeated calls with the same path queue nothing. An empty path unloads, and
        // a null path is ignored.
        if (stickerPath != null && !stickerPath.equals(stickerResourcePath)) {
            if (!stickerPath.isEmpty()) {
                loadMaterial(stickerPath, intCb);
            } else {
                unloadMaterial(actionCb);
            }
        }
    }

    private void loadMaterial(final String path, EffectIntListener cb) {
        // Dropping queued load messages leaves only the newest path to load; pending unload
        // messages, code 2, are kept, so the queue order still decides the final state.
        this.renderHandler.removeMessages(1);
        stickerResourcePath = path;
        Message msg = this.renderHandler.obtainMessage(1);
        // The callback is held weakly; if nothing else keeps it reachable, the handler finds null
        // and only logs that the callback is missing.
        msg.obj = new WeakReference(cb);
        Bundle data = new Bundle();
        // The path travels in the message Bundle under the key "path", which message 1 reads back
        // with an empty-string default.
        data.putString("path", new String(path));
        msg.setData(data);
        this.renderHandler.sendMessage(msg);
        Logger.error("EffectHelloSpi", "[loadMaterial] sent ");
    }

    private void unloadMaterial(EffectAction cb) {
        Logger.error("EffectHelloSpi", "[unloadMaterial] cb = " + cb);
        stickerResourcePath = "";
        Message msg = this.renderHandler.obtainMessage(2);
        msg.obj = new WeakReference(cb);
        this.renderHandler.sendMessage(msg);
        Logger.error("EffectHelloSpi", "[unloadMaterial] sent ");
    }

    /**
     * Runs on the looper given to the constructor. Code 0 loads native libraries and creates the
     * engine, 1 loads a material, 2 unloads it, and 3 reports init and license flags; each one
     * reads its callback from msg.obj.
     */
    public final class VenusMessageHandler extends Handler {
        public VenusMessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    long loadStart = SystemClock.uptimeMillis();
                    // loadLibrarySafely never throws, so this step carries on even if one of these
                    // libraries fails to load.
                    loadLibrarySafely("sharedcontext");
                    loadLibrarySafely("luajit");
                    loadLibrarySafely("bigonnv2");
                    loadLibrarySafely("bvtMobile");
                    loadLibrarySafely("venus");

                    long loadEnd = SystemClock.uptimeMillis();
                    Logger.error("EffectHelloSpi", "[CREATE_VENUS] load library cost " + (loadEnd - loadStart));
                    EffectHelloSpi.this.sticker = new Sticker2();
                    Logger.error("EffectHelloSpi", "[CREATE_VENUS] use models path " + EffectHelloSpi.this.modelsPath);
                    Sticker2 sticker2 = EffectHelloSpi.this.sticker;
                    // The models path and the pre-create callback are set before the getInstance
                    // call that the surrounding logs mark as engine creation.
                    VenusEffectService.setResourcePaths(new String[]{EffectHelloSpi.this.modelsPath});
                    int authResult = VenusEffectService.getAuthorizeResult();
                    EffectHelloSpi.this.licenseOk = authResult == 0;
                    if (authResult != 0) {
                        Toast.makeText(EffectHelloSpi.this.context, "authorize " + authResult, Toast.LENGTH_LONG).show();
                    }
                    if (EffectHelloSpi.this.licenseOk) {
                        Logger.error("EffectHelloSpi", "[initVenusEngine] bvt license ok ");
                    } else {
                        Logger.error("EffectHelloSpi", "[initVenusEngine] bvt license fail ");
                    }
                    boolean bSDKGreaterThan20;
                    int sdkVersion = Build.VERSION.SDK_INT;
                    // The first config argument is true only when SDK_INT is 20 or lower.
                    if (sdkVersion <= 20) {
                        bSDKGreaterThan20 = true;
                    } else {
                        bSDKGreaterThan20 = false;
                    }

                    // The second config argument is true when reqGlEsVersion is at least 0x30000,
                    // that is, major version 3 or higher, with the major version held in the upper
                    // 16 bits.
                    ContextManager.config(bSDKGreaterThan20, ((ActivityManager) EffectHelloSpi.this.context.getSystemService(Context.ACTIVITY_SERVICE)).getDeviceConfigurationInfo().reqGlEsVersion >= 196608);

                    VenusEffectService.setPreCreateCallback(new VenusEffectService.PreCreateCallback() {
                        @Override
                        public final void onPreCreate() {
                            int am;
                            ConfigurationInfo info = ((ActivityManager) EffectHelloSpi.this.context.getSystemService(Context.ACTIVITY_SERVICE)).getDeviceConfigurationInfo();
                            if (info.reqGlEsVersion != 0) {
                                Logger.warn("OpenGlEsVersionTest", "AM,GLVersion " + Integer.toHexString(info.reqGlEsVersion));
                                // Masking off the upper half and shifting by 16 keeps only the
                                // major version: 0x00030002 gives am 3. A reported value of 0
                                // falls back to 1.
                                am = (-65536 & info.reqGlEsVersion) >> 16;
                            } else {
                                am = 1;
                            }
                            int pm = DeviceInfo.getPmCode(EffectHelloSpi.this.context);
                            int det = DeviceInfo.getDetCode();
                            Logger.error("EffectHelloSpi", String.format("[PreCreateCallback] am:0x%x,pm:0x%x,det:0x%x", new Object[]{Integer.valueOf(am), Integer.valueOf(pm), Integer.valueOf(det)}));
                            AssetManager assetManager = EffectHelloSpi.this.context.getResources().getAssets();
                            // Venus resources are prepared from the assets before setVenusPaths
                            // points the service at filesDir/venusroot; if that directory is still
                            // missing afterwards, only an error is logged and creation continues.
                            VersionControl.initVenusResource(EffectHelloSpi.this.context, assetManager, "venusroot", "version.txt", "venusroot.tar.zst");
                            File file = new File(EffectHelloSpi.this.context.getFilesDir().getAbsolutePath() + "/venusroot/");
                            VenusEffectService.setVenusPaths(EffectHelloSpi.this.context.getFilesDir().getAbsolutePath() + "/venusroot/", EffectHelloSpi.this.venusDataPath);
                            if (!file.exists()) {
                                Logger.error("EffectHelloSpi", "[PreCreateCallback] init fail not venusroot");
                            }
                        }
                    });
                    Logger.error("EffectHelloSpi", "[CREATE_VENUS] create venus entry ");
                    VenusEffectService.getInstance();
                    Logger.error("EffectHelloSpi", "[CREATE_VENUS] create venus exit  ");
                    // initState becomes 2 even when isInitSuccess is false, so the callback is the
                    // only place that reports whether creation worked.
                    EffectHelloSpi.this.initState.set(2);
                    EffectFlagListener cb = (EffectFlagListener) ((WeakReference) msg.obj).get();
                    if (cb != null) {
                        boolean initSuc = VenusEffectService.getInstance().isInitSuccess();
                        cb.onFlagsChanged(initSuc, EffectHelloSpi.this.licenseOk);
                        Logger.error("EffectHelloSpi", "[CREATE_VENUS] init cb done " + initSuc + "," + EffectHelloSpi.this.licenseOk);
                        break;
                    } else {
                        Logger.error("EffectHelloSpi", "[CREATE_VENUS] init but cb is null");
                        break;
                    }
                case 1:
                    Bundle data = msg.getData();
                    // Returning early here, and in the empty-path checks below, skips
                    // super.handleMessage and leaves loadedMaterialPath unchanged.
                    if (data == null) {
                        Logger.error("EffectHelloSpi", "[LOAD_MATERIAL] msg.getData null ");
                        return;
                    }
                    String dir = data.getString("path", "");
                    if (dir.equals("")) {
                        Logger.error("EffectHelloSpi", "[LOAD_MATERIAL] path null ");
                        return;
                    }
                    Logger.error("EffectHelloSpi", "[loadMaterial] dir = " + dir);
                    int authResult2 = VenusEffectService.getAuthorizeResult();
                    EffectHelloSpi.this.licenseOk = authResult2 == 0;
                    if (authResult2 != 0) {
                        Toast.makeText(EffectHelloSpi.this.context, "authorize " + authResult2, Toast.LENGTH_LONG).show();
                    }
                    Logger.error("EffectHelloSpi", "[loadMaterial] dir 2 = " + dir);
                    if (dir == null || dir.equals("")) {
                        Logger.error("EffectHelloSpi", "[loadMaterial] empty dir ");
                        return;
                    }
                    Logger.error("EffectHelloSpi", "[LOAD_MATERIAL] load entry ");
                    boolean loadSuc = false;
                    int triggerFlags = 0;
                    // The finally block makes sure the callback runs even if showSticker throws;
                    // loadSuc stays false and triggerFlags stays 0 in that case.
                    try {
                        loadSuc = EffectHelloSpi.this.sticker.showSticker(dir);
                        if (loadSuc) {
                            Sticker2 sticker22 = EffectHelloSpi.this.sticker;
                            if (VenusEffectService.hasInstance()) {
                                // Trigger flags are read only after a successful load and only if
                                // a service instance exists, otherwise 0 is reported.
                                triggerFlags = VenusEffectService.getInstance().getTriggerFlags();
                            } else {
                                triggerFlags = 0;
                            }
                            Logger.error("EffectHelloSpi", "[LOAD_MATERIAL] triggerFlags = " + triggerFlags);
                            EffectHelloSpi.this.loadedMaterialPath = dir;
                        }
                    } finally {
                        EffectIntListener intCb = (EffectIntListener) ((WeakReference) msg.obj).get();
                        if (intCb != null) {
                            intCb.onStateChanged(loadSuc, triggerFlags);
                            Logger.error("EffectHelloSpi", "[LOAD_MATERIAL] load cb done " + loadSuc + "," + triggerFlags);
                        } else {
                            Logger.error("EffectHelloSpi", "[LOAD_MATERIAL] load but cb is null");
                        }
                    }
                    Logger.error("EffectHelloSpi", "[LOAD_MATERIAL] load exit  ");
                    break;
                case 2:
                    Logger.error("EffectHelloSpi", "[UNLOAD_MATERIAL] unload entry  ");
                    // showSticker(null) is also how detachFromGl hides the sticker. The callback
                    // runs before loadedMaterialPath is cleared.
                    EffectHelloSpi.this.sticker.showSticker(null);
                    EffectAction cb2 = (EffectAction) ((WeakReference) msg.obj).get();
                    if (cb2 != null) {
                        cb2.run();
                        Logger.error("EffectHelloSpi", "[UNLOAD_MATERIAL] unload cb done ");
                    } else {
                        Logger.error("EffectHelloSpi", "[UNLOAD_MATERIAL] unload but cb is null");
                    }
                    EffectHelloSpi.this.loadedMaterialPath = "";
                    Logger.error("EffectHelloSpi", "[UNLOAD_MATERIAL] unload exit  ");
                    break;
                // Reports the same two flags as the end of creation, but reads isInitSuccess
                // through getInstance at the time the message is handled.
                case 3:
                    Logger.error("EffectHelloSpi", "[REPORT_STATUS] report cb entry ");
                    EffectFlagListener cb3 = (EffectFlagListener) ((WeakReference) msg.obj).get();
                    if (cb3 != null) {
                        boolean initSuc2 = VenusEffectService.getInstance().isInitSuccess();
                        cb3.onFlagsChanged(initSuc2, EffectHelloSpi.this.licenseOk);
                        Logger.error("EffectHelloSpi", "[REPORT_STATUS] report cb done " + initSuc2 + "," + EffectHelloSpi.this.licenseOk);
                        break;
                    } else {
                        Logger.error("EffectHelloSpi", "[REPORT_STATUS] report but cb is null");
                        break;
                    }
                default:
                    Logger.error("EffectHelloSpi", "[handleMessage] unknown msg ? " + msg.what);
                    break;
            }
            super.handleMessage(msg);
        }
    }

    @Override
    public final int process(ParamStore params, int tex, int width, int height) {
        FaceArRenderParam frameData = (FaceArRenderParam) params.get("ar_render_param");
        byte[] data = frameData.data;
        if (this.initState.get() == 2 && data != null && width > 0 && height > 0) {
            int oldWidth = this.widthCache.get().intValue();
            int oldHeight = this.heightCache.get().intValue();
            // Recreate this thread's framebuffers when the frame size changes
            if (oldWidth != width || oldHeight != height) {
                Logger.error("EffectHelloSpi", String.format(Locale.ENGLISH, "[processWithTexture] size (%d,%d)->(%d,%d)", new Object[]{Integer.valueOf(oldWidth), Integer.valueOf(oldHeight), Integer.valueOf(width), Integer.valueOf(height)}));
                // The old holder and owner are released and removed from this thread, so the next
                // get() builds new empty ones through initialValue.
                this.textureResources.get().release();
                this.textureResources.remove();
                this.flipResources.get().release();
                this.flipResources.remove();
                GlTextureHolder resource = this.textureResources.get();
                FrameBuffer2 frameBuffer2 = new FrameBuffer2();
                // The first framebuffer is created with the third init argument true and the
                // second with false; each must report initialized before it is stored.
                frameBuffer2.init(width, height, true);
                boolean result = frameBuffer2.initialized;
                if (result) {
                    resource.texture = frameBuffer2;
                    Logger.error(GlTextureHolder.className, String.format(Locale.ENGLISH, GlTextureHolder.logPrefix + "[onInit] tex %d %d on %d ", new Object[]{Integer.valueOf(resource.texture.frameBuffer), Integer.valueOf(resource.texture.texture), Long.valueOf(Thread.currentThread().getId())}));
                    resource.released = true;
                } else {
                    Logger.error(GlTextureHolder.className, GlTextureHolder.logPrefix + "[onInit] create tex fail ! ");
                    resource.released = false;
                    result = false;
                }
                if (!result) {
                    Logger.error("EffectHelloSpi", "[processWithTexture] locate mResource fail");
                    return tex;
                }
                GlTextureOwner resource2 = this.flipResources.get();
                FrameBuffer2 frameBuffer22 = new FrameBuffer2();
                frameBuffer22.init(width, height, false);
                boolean result2 = frameBuffer22.initialized;
                if (result2) {
                    resource2.texture = frameBuffer22;
                    Logger.error(GlTextureOwner.className, String.format(Locale.ENGLISH, GlTextureOwner.logPrefix + "[onInit] tex %d %d on %d", new Object[]{Integer.valueOf(resource2.texture.frameBuffer), Integer.valueOf(resource2.texture.texture), Long.valueOf(Thread.currentThread().getId())}));
                    resource2.released = true;
                } else {
                    Logger.error(GlTextureOwner.className, GlTextureOwner.logPrefix + "[onInit] create tex fail ! ");
                    resource2.released = false;
                    result2 = false;
                }
                if (!result2) {
                    Logger.error("EffectHelloSpi", "[processWithTexture] locate mFlipResource fail");
                    return tex;
                }
                // The cached size is stored only after both framebuffers succeed, so a failed
                // allocation leaves the old size and retries on the next frame.
                this.widthCache.set(width);
                this.heightCache.set(height);
                oldWidth = width;
                oldHeight = height;
            }
            int inputTextureId = tex;
            int finalOutputTexture = tex;
            // initProgram runs only when the program is not ready; if it also fails, the output
            // stays equal to the input and the failure log below is hit.
            if (this.programResources.get().isProgramReady() || this.programResources.get().initProgram()) {
                GlTextureHolder resource3 = this.textureResources.get();
                // When no framebuffer is attached, -1 is passed for both the framebuffer and the
                // texture id.
                int outputFrameBuffer = resource3.texture != null ? resource3.texture.frameBuffer : -1;
                GlTextureHolder resource4 = this.textureResources.get();
                finalOutputTexture = this.sticker.render(inputTextureId, data, oldWidth, oldHeight, outputFrameBuffer,
                        resource4.texture != null ? resource4.texture.texture : -1);
            }
            if (finalOutputTexture == inputTextureId) {
                Logger.error("EffectHelloSpi", "[processWithTexture] Sticker2 render fail ");
            }
            return finalOutputTexture;
        }
        Logger.error("EffectHelloSpi", "[processWithTexture] fail with " + (this.initState.get() != 2 ? "init" : "uninit") + "data:" + data + "w:" + width + "h:" + height);
        return tex;
    }

    @Override
    public final void detachFromGl() {
        eyeScaleLevel = 0;
        faceSlimLevel = 0;
        stickerResourcePath = "";
        this.faceLiftEnabled = false;
        Arrays.fill(this.faceLiftLevels, 0);
        if (VenusEffectService.hasInstance()) {
            VenusEffectService.getInstance().ReleaseFaceLift();
            if (this.sticker != null) {
                this.sticker.showSticker(null);
            }
        }
        if (this.initState.get() == 2) {
            Sticker2 sticker2 = this.sticker;
            Logger.debug("Sticker2", "[detachFromGL] status = " + sticker2.status);
            synchronized (sticker2) {
                // A running or paused sticker becomes RENDER_BACKUP, which shouldRender still
                // treats as needing to render.
                if (sticker2.status == Sticker2.STATUS.RENDER_RUN || sticker2.status == Sticker2.STATUS.RENDER_PAUSE) {
                    sticker2.status = Sticker2.STATUS.RENDER_BACKUP;
                }
                long currentThreadId = Thread.currentThread().getId();
                // exitGLThread is called only when the current thread id is in mGLThreadIds; it is
                // then removed. Other registered ids are only logged.
                if (sticker2.mGLThreadIds.size() == 0) {
                    Logger.debug("Sticker2", "[detachFromGL] do not sticker2.render/or enterGLThread " + Thread.currentThread().getName() + "," + sticker2);
                } else if (sticker2.mGLThreadIds.size() == 0 || !sticker2.mGLThreadIds.contains(currentThreadId)) {
                    Logger.error("Sticker2", "[detachFromGL] ERROR! some threads NOT call exitGLThread ," + sticker2);
                    for (Long id : sticker2.mGLThreadIds) {
                        Logger.error("Sticker2", "[detachFromGL] ERROR! " + id + " do NOT call exitGLThread ," + sticker2);
                    }
                } else {
                    Logger.error("Sticker2", "[detachFromGL] exitGLThread " + currentThreadId + "," + sticker2);
                    VenusEffectService.getInstance().exitGLThread();
                    sticker2.mGLThreadIds.remove(Long.valueOf(currentThreadId));
                }
            }
            this.textureResources.get().release();
            this.textureResources.remove();
            this.flipResources.get().release();
            this.flipResources.remove();
            // The program is deleted only when ready and programId is not -1. programId is set to
            // -1 afterwards, and the ThreadLocal entry is removed in either case.
            if (this.programResources.get().isProgramReady()) {
                FlipRenderProgram resource = this.programResources.get();
                if (resource.programId != -1) {
                    GLES20.glDeleteProgram(resource.programId);
                    resource.programId = -1;
                }
                resource.vertexBuffer = null;
                resource.texCoordBuffer = null;
            }
            this.programResources.remove();
            // Setting the size back to 0 forces process to rebuild the framebuffers on the next
            // frame for this thread.
            this.widthCache.set(0);
            this.heightCache.set(0);
        }
    }

    /**
     * Records the context only if none is set yet. It then tries to load libsdkLog.so as a copied
     * file and falls back to System.loadLibrary("sdkLog") when the copy path returns false.
     */
    public EffectHelloSpi(Context context2) {
        long loadStartTime = SystemClock.uptimeMillis();
        if (this.context == null && context2 != null) {
            this.context = context2;
        }
        if (!copyAndLoadLibrary(this.context, "libsdkLog.so")) {
            loadLibrarySafely("sdkLog");
        } else {
            Logger.error("EffectHelloSpi", "[CREATE_VENUS] load extern bigonn ");
        }
        long loadEndTime = SystemClock.uptimeMillis();
        Logger.error("EffectHelloSpi", "[EffectHelloSpi] load library cost " + (loadEndTime - loadStartTime) + " ms");
    }

    // Copies a native library from the app's private lib dir into the app's files dir and loads it from there
    private static boolean copyAndLoadLibrary(Context context2, String libName) {
        // Returns false at once when the source is missing from the app's private lib directory.
        // Otherwise it returns true once the copy step finishes without an IOException, even if
        // the target is absent afterwards and System.load is skipped.
        File sourceFile = new File(context2.getDir("lib", Context.MODE_PRIVATE), libName);
        if (sourceFile.exists()) {
            File targetDir = new File(context2.getFilesDir().getAbsolutePath() + File.separator + libName);
            try {
                if (!sourceFile.exists()) {
                    throw new FileNotFoundException("Source '" + sourceFile + "' does not exist");
                }
                if (sourceFile.isDirectory()) {
                    throw new IOException("Source '" + sourceFile + "' exists but is a directory");
                }
                if (sourceFile.getCanonicalPath().equals(targetDir.getCanonicalPath())) {
                    throw new IOException("Source '" + sourceFile + "' and destination '" + targetDir + "' are the same");
                }
                File parentDir = targetDir.getParentFile();
                // mkdirs returns false for a directory that already exists, so the isDirectory
                // check accepts an existing parent.
                if (parentDir != null && !parentDir.mkdirs() && !parentDir.isDirectory()) {
                    throw new IOException("Destination '" + parentDir + "' directory cannot be created");
                }
                if (targetDir.exists() && !targetDir.canWrite()) {
                    throw new IOException("Destination '" + targetDir + "' exists but is read-only");
                }
                FileCopier.copyFileImpl(sourceFile, targetDir);
                if (targetDir.exists()) {
                    System.load(targetDir.getAbsolutePath());
                    Logger.info("EffectHelloSpi", targetDir.getAbsolutePath() + " loaded");
                }
                return true;
            } catch (IOException e) {
                Logger.debug("EffectHelloSpi", targetDir.getAbsolutePath() + " loaded fail ", e);
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Only logs the createdAt field before delegating to Object.finalize.
     */
    protected final void finalize() throws Throwable {
        Logger.error("EffectHelloSpi", "[finalize] " + this.createdAt);
        super.finalize();
    }

    @Override 
    public final void attach() {
    }

    @Override
    public final String toString() {
        return "EffectHelloSpi{type=EffectHelloSpiType, sayHello=" + "EffectHelloSpi say Hello}";
    }

    /**
     * Tries System.loadLibrary twice and swallows any Throwable. If both tries fail, the message
     * from the first failure is logged, so callers continue whether or not the library loaded.
     */
    private static void loadLibrarySafely(String name) {
        try {
            System.loadLibrary(name);
        } catch (Throwable th) {
            try {
                System.loadLibrary(name);
            } catch (Throwable th2) {
                Logger.error("log", "real load error " + name + " " + th.toString());
            }
        }
    }
}
