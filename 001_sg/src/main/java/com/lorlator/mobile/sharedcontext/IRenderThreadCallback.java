package com.lorlator.mobile.sharedcontext;

/**
 * The render thread that owns an EglHelper; queueEvent runs r on it.
 */
public interface IRenderThreadCallback {
    void queueEvent(Runnable r);
}
