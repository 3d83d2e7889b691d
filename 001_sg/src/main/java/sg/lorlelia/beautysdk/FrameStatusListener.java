/*
 * Status callback for readiness, per-size support and release.
 */
package sg.lorlelia.beautysdk;

public interface FrameStatusListener {
    boolean isReady();

    boolean isSupported(int width, int height);

    void release();
}
