/*
 * Abstract face-beauty engine with one process-wide shared instance. getInstance creates a
 * BeautyController on the first call that has a non-null context, and returns that same object
 * afterwards, ignoring later context and type arguments. release clears the shared instance under
 * the class lock and pauses it. Subclasses supply the rendering, parameter, resource and frame
 * operations.
 */
package sg.lorlelia.beautysdk;

import android.content.Context;

/**
 * <p><b>Face Beauty Engine Interface</b></p>
 */
public abstract class BeautyEngine {
    protected static BeautyEngine instance = null;

    protected BeautyEngine() {

    }

    @Deprecated
    public static synchronized BeautyEngine getInstance(Context context,
                                                        int type) {
        // A null context returns null without creating or touching the shared instance.
        if (null == context) {
            return null;
        }
        if (null == instance) {
            instance = new BeautyController(context, type, false);
        }
        return instance;
    }

    public final void release() {
        BeautyEngine released;
        // The static instance is taken and cleared inside the class lock, so a later getInstance
        // builds a new one. This works on the shared instance whatever object release is called
        // on.
        synchronized (BeautyEngine.class) {
            released = instance;
            instance = null;
        }
        if (null != released) {
            // pause runs after the lock is released, so a slow pause does not block getInstance.
            released.pause();
            System.gc();
        }
    }

    @Deprecated
    public abstract void pause();

    public abstract void resume();

    public abstract EffectRenderer getRenderer();

    public abstract void setMode(int mode);

    public abstract void setParam(String path, int value);

    public abstract void setParamFloat(String path, int value);

    public abstract void loadResource(String path);

    public abstract void setRotation(int rotation);

    public abstract void setCameraFacing(int facing);

    /**
     * Set face-lifting level.
     *
     * @param type           {@link ARControllerConstant.FaceLiftType}
     * @param effectMaskType Effect index
     * @param level          Level value
     */
    public abstract void setFaceLift(ARControllerConstant.FaceLiftType type,
                                     int effectMaskType, int level);

    public abstract void loadEffect(String path);

    public abstract FrameStatusListener getStatusListener();

    @Deprecated
    public abstract void processFrame(byte[] imageData, int imgWidth,
                                      int imgHeight, int imgStride,
                                      int format);
}
