/*
 * Keeps at most one sticker material loaded in the Venus effect service and renders frames with
 * it. The constructor enables debug output, registers an authorization callback and sends one
 * resource request. showSticker runs one call at a time under materialLock, loading or unloading
 * material and moving status between INIT and RENDER_RUN. render also locks this, so status and
 * mCurrentMaterial stay consistent with the frame path, and it tracks which threads have entered
 * the GL thread.
 */
package sg.lorlelia.beautysdk.effect.venus;

import android.os.Environment;

import com.lorlator.mobile.venus.VenusEffectService;

import java.util.ArrayList;

import sg.lorlelia.beautysdk.util.Logger;

public final class Sticker2 {
    /**
     * Its callback ignores every argument; an instance is registered with the service the first
     * time showSticker runs.
     */
    static final class VenusErrorCallback implements VenusEffectService.VenusErrorCallback {
        @Override
        public void callback(int res, int errorCode, int errorFuncPointNo) {
        }
    }

    private String mCurrentMaterial = null;
    private VenusErrorCallback mErrorCallback = null;

    /**
     * A non-static inner class whose callback only logs the authorization result at error level.
     */
    public class MyAuthorizeCallback implements VenusEffectService.AuthorizeCallback {
        public void callback(int auth_result) {
            Logger.error(TAG, "[authorize callback] my callback! auth_result = "
                    + auth_result);
        }
    }

    /**
     * isRendering counts RENDER_RUN, RENDER_PAUSE and RENDER_BACKUP as rendering; INIT means
     * nothing is active.
     */
    enum STATUS {
        UNINIT, INIT, RENDER_PAUSE, RENDER_RUN, RENDER_BACKUP, DESTROY
    }

    STATUS status = STATUS.INIT;
    private static final String TAG = "Sticker2";

    public Sticker2() {
        VenusEffectService.setDebugEnabled(true);
        VenusEffectService.setAuthorizeCallback(new MyAuthorizeCallback());

        // The request body lists sticker and model ids; the service's reply is read back from
        // res[0] for logging.
        String data = "{\"sticker\":[\"c05fd575ef422293ba57e9e9f59e9d83\",\"555298b0bbc411e7bc1c00163e000f38\"],\"model\":[\"2\",\"555\",\"3\"]}";
        String[] res = new String[1];
        VenusEffectService.requestComm(data, res);
        Logger.error(TAG, "[authorize request] request resource, response = "
                + res[0]);
        Logger.error(TAG, "[Sticker2] constructor this= " + this);
    }

    private boolean isRendering() {
        if (status == STATUS.RENDER_RUN || status == STATUS.RENDER_BACKUP
                || status == STATUS.RENDER_PAUSE)
            return true;
        return false;
    }

    /**
     * Serializes whole showSticker calls while the inner synchronized(this) blocks stay short, so
     * render, which also locks this, is not held up during loadMaterial.
     */
    private final Object materialLock = new Object();

    /**
     * A non-null material loads it and returns the load result, or returns true at once if that
     * same string is already rendering. A null material turns the sticker off and returns true. A
     * destroyed instance returns false.
     */
    public final boolean showSticker(String material) {
        boolean result = false;
        Logger.error(TAG, "[startShowSticker] material " + material);
        synchronized (materialLock) {
            // Creates the error callback lazily and registers it once per instance.
            if (mErrorCallback == null) {
                mErrorCallback = new VenusErrorCallback();
                VenusEffectService.getInstance().setVenusErrorCallback(mErrorCallback);
            }
            if (material != null) {
                boolean stopRendering = false;
                synchronized (this) {
                    if (status == STATUS.DESTROY) {
                        return false;
                    }
                    if (isRendering()) {
                        // The comparison is against the requested string, not the redirected path,
                        // so calling twice with the same string skips the second reload.
                        if (this.mCurrentMaterial.equals(material)) {
                            Logger.info(TAG, "[startShowSticker]  mCurrentMaterial == matieral ");
                            return true;
                        }
                        // A different material replaces the active one: status drops to INIT here,
                        // and the old material is unloaded just below.
                        status = STATUS.INIT;
                        stopRendering = true;

                    }
                }
                if (stopRendering) {
                    Logger.error(TAG, "[startShowSticker] forgot to unload? "
                            + this.mCurrentMaterial);
                }

                // Runs on every non-null request, whether or not a material was loaded before.
                VenusEffectService.getInstance().unloadMaterial();

                Logger.error(TAG, "[startShowSticker] path = " + material);
                String path = material;
                boolean small_sticker = false;
                // Strings that contain one of four markers are redirected to fixed folders under
                // external storage, and the first match wins; a string containing both "1778" and
                // "1780" maps to /materialroot/1/.
                if (path.contains("1778")) {
                    small_sticker = true;
                    path = Environment.getExternalStorageDirectory().getPath()
                            + "/materialroot/1/";
                } else if (path.contains("1779")) {
                    small_sticker = true;
                    path = Environment.getExternalStorageDirectory().getPath()
                            + "/materialroot/2/";
                } else if (path.contains("1391")) {
                    small_sticker = true;
                    path = Environment.getExternalStorageDirectory().getPath()
                            + "/materialroot/3/";
                } else if (path.contains("1780")) {
                    small_sticker = true;
                    path = Environment.getExternalStorageDirectory().getPath()
                            + "/materialroot/4/";
                }
                if (small_sticker) {
                    Logger.warn(TAG, " !! VENUS_DEBUG !! ");
                    Logger.warn(TAG, " Change Path to " + path);
                    Logger.warn(TAG, " !! VENUS_DEBUG !! ");
                }
                // On success the original request string, not the redirected path, becomes
                // mCurrentMaterial; on failure it is cleared, and status keeps whatever value it
                // had.
                result = VenusEffectService.getInstance().loadMaterial(path, null);
                if (!result) {
                    Logger.error(TAG, "[startShowSticker] initiateGestureMagic fail");
                    mCurrentMaterial = null;
                } else {
                    Logger.info(TAG, "[startShowSticker] initiateGestureMagic ok");
                    mCurrentMaterial = material;
                }

                // Checks status again under the lock: if the instance was destroyed while loading,
                // the new material is unloaded and status stays DESTROY.
                synchronized (this) {
                    if (mCurrentMaterial != null) {
                        if (status != STATUS.DESTROY) {
                            status = STATUS.RENDER_RUN;
                        } else {
                            VenusEffectService.getInstance().unloadMaterial();
                        }
                    }
                }
            } else {
                // Turning off while nothing is rendering only logs the status; either way
                // mCurrentMaterial is cleared and the call reports success.
                boolean off_sticker = false;
                String current_material = null;
                synchronized (this) {
                    if (isRendering()) {
                        current_material = (mCurrentMaterial == null ? "null"
                                : mCurrentMaterial);
                        status = STATUS.INIT;
                        off_sticker = true;
                    } else {
                        Logger.error(
                                TAG,
                                String.format(
                                        "[startShowSticker] request off sticker in status %s ",
                                        status.name()));
                    }
                    mCurrentMaterial = null;
                    result = true;
                }
                // The unload runs outside the this lock, after status has already been set to
                // INIT.
                if (off_sticker) {
                    Logger.error(TAG, "[startShowSticker] unload " + current_material);
                    VenusEffectService.getInstance().unloadMaterial();
                }
            }
            return result;
        }
    }

    /**
     * Holds the ids of threads for which render has called enterGLThread; it is read and written
     * under the this lock.
     */
    ArrayList<Long> mGLThreadIds = new ArrayList<Long>();

    public final int render(int texture, byte[] data, int v_width, int v_height,
                            int rotation, int format) {
        synchronized (this) {
            Sticker2 sticker2 = this;
            long id = Thread.currentThread().getId();
            // The first caller is entered and recorded. A thread not yet in the list logs every
            // recorded id, is entered as well and is then added. A listed thread goes straight to
            // rendering. Example: thread 7 and then thread 9 leave the list as [7, 9] after two
            // enterGLThread calls.
            if (sticker2.mGLThreadIds.size() == 0) {
                VenusEffectService.getInstance().enterGLThread();
                sticker2.mGLThreadIds.add(Long.valueOf(id));
                Logger.error(TAG, "[render] enterGLThread " + id + "," + sticker2);
            } else if ((sticker2.mGLThreadIds.size() != 0) && !(sticker2.mGLThreadIds.contains(Long.valueOf(id)))) {

                Logger.error(TAG, "[render] ERROR! last thread do NOT call exitGLThread " + sticker2);
                for (Long glid : sticker2.mGLThreadIds) {
                    Logger.error(TAG, "[render] ERROR! " + glid + " do NOT call exitGLThread " + sticker2);
                }
                VenusEffectService.getInstance().enterGLThread();
                sticker2.mGLThreadIds.add(Long.valueOf(id));
            }

            // A RENDER_BACKUP status is promoted to RENDER_RUN on the next frame drawn.
            if (status == STATUS.RENDER_BACKUP) {
                Logger.error(TAG, "[render] pause -> run");
                status = STATUS.RENDER_RUN;
            }
            // The frame arguments pass straight to render2 along with the constants -1L and true,
            // and its return value is returned unchanged.
            return VenusEffectService.getInstance().render2(texture, -1L, true, data,
                    v_width, v_height, rotation, format);
        }
    }
}
