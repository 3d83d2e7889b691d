/*
 * Pairs a uid with a GLSurfaceView in two public, mutable fields set by the single constructor.
 */
package sg.bigo.opensdk.api.struct;

import android.opengl.GLSurfaceView;

@DataClass
public class BigoVideoCanvas {
    public long uid;
    public GLSurfaceView mGLSurfaceView;

    public BigoVideoCanvas(long uid, GLSurfaceView glSurfaceView) {
        this.uid = uid;
        mGLSurfaceView = glSurfaceView;
    }
}
