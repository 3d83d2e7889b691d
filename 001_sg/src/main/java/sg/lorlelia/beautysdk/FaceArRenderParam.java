/*
 * Mutable per-frame render parameters. toString prints only the mirror and front-facing flags,
 * leaving out data, rotation and timestamp.
 */
package sg.lorlelia.beautysdk;

public final class FaceArRenderParam {
    public byte[] data;
    public int rotation;
    public boolean mirrorOrientation;
    public long timestamp;
    public boolean isFront;

    @Override
    public final String toString() {

        return "FaceArRenderParam{" + "mirrorOrientation=" + mirrorOrientation + ", isFront=" +
                isFront + '}';
    }
}
