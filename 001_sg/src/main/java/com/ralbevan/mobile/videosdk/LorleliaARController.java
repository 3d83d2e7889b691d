package com.ralbevan.mobile.videosdk;

import sg.lorlelia.beautysdk.BeautyEngine;

/**
 * Process-wide wrapper around a BeautyEngine. Every setter below does nothing until setController
 * has supplied a non-null engine.
 */
public class LorleliaARController {
    protected static LorleliaARController sInstance = null;

    private BeautyEngine mARcontroller = null;

    private boolean mIsInited = false;

    protected LorleliaARController() {
    }

    /**
     * Synchronized so that concurrent first calls create a single instance.
     */
    public static synchronized LorleliaARController getARController() {
        if (sInstance == null) {
            sInstance = new LorleliaARController();
        }
        return sInstance;
    }

    /**
     * Clears the singleton, so the next getARController call builds a fresh, uninitialized
     * instance.
     */
    public synchronized void destroy() {
        if (sInstance != null) {
            if (mARcontroller != null) {
                mARcontroller.release();
            }

            mARcontroller = null;
            mIsInited = false;
            sInstance = null;
            System.gc();
        }
    }

    public void releaseRenderResource() {
        if (isInitialized()) {
            mARcontroller.resume();
        }
    }

    /**
     * Only a non-null engine marks the controller initialized.
     */
    public void setController(BeautyEngine controller) {
        mARcontroller = controller;
        mIsInited = mARcontroller != null;
    }

    public boolean isInitialized() {
        return mIsInited;
    }

    /**
     * @return null
     * @descrption get beautysdk version
     */
    public String getSdkVersion() {
        return null;
    }

    /**
     * @param level softening level
     * @descrption set the level of softening face
     */

    public void setSofteningLevel(int level) {
        if (isInitialized()) {
            mARcontroller.setMode(level);
        }
    }

    /**
     * @param level whitening level
     * @descrption set the level of whitening face
     */

    public void setWhiteningLevel(String key, int level) {
        if (isInitialized()) {
            mARcontroller.setParam(key,level);
        }
    }

    /**
     * @param level filter level
     * @descrption set the level of the filter
     */

    public void setFilterLevel(String key, int level) {
        if (isInitialized()) {
            // The int level is widened to float for setParamFloat.
            mARcontroller.setParamFloat(key,level);
        }
    }

    /**
     * @param bundle bundle to load
     * @descrption enable the Venus engine
     */

    public void enableVenusEngine(String bundle) {
        if (isInitialized()) {
            mARcontroller.loadResource(bundle);
        }
    }

    /**
     * @param level eye scale level
     * @descrption enlarge eye
     */

    public void setEyeScaleLevel(int level) {
        if (isInitialized()) {
            mARcontroller.setRotation(level);
        }
    }

    /**
     * @param level face slim level
     * @descrption set the level of face slim
     */
    public void setFaceSlimLevel(int level) {
        if (isInitialized()) {
            mARcontroller.setCameraFacing(level);
        }
    }

    /**
     * Passes the engine's own FaceLiftType from the enum, not its int value.
     */
    public void setFaceliftLevelforType(LorleliaBeautyConstant.FaceLift faceliftType, int faceliftLevel, int scale) {
        if (isInitialized()) {
            mARcontroller.setFaceLift(faceliftType.getType(), faceliftLevel, scale);
        }
    }

    /**
     * @param bundle bundle name
     * @descrption sticker specificed by bundle name
     */

    public void setSticker(final String bundle) {
        if (isInitialized()) {
            mARcontroller.loadEffect(bundle);
        }
    }

    @Deprecated
    public void onDrawFrame(byte[] data, int texture, int width, int height, int currentTime) {
        if (isInitialized()) {
            mARcontroller.processFrame(data, texture, width, height, currentTime);
        }
    }
}
