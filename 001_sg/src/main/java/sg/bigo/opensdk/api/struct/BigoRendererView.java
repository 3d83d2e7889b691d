/*
 * Defines a RelativeLayout that hosts one full-size GL surface and records a background bitmap
 * together with its size. The surface comes from the overridable createSurface and starts hidden.
 * setBackgroundBitmap stores a new bitmap or size and notifies the registered BGCallBack only when
 * something has changed. Detaching from the window clears both the attached flag and that
 * callback. The default surface, LiveGLSurfaceView, will not become visible until a renderer has
 * been set. Once a renderer is set, it ignores any further renderer or EGL setup calls.
 */
package sg.bigo.opensdk.api.struct;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.concurrent.atomic.AtomicBoolean;

import sg.bigo.common.annotation.NonNull;

public class BigoRendererView extends RelativeLayout {
    private GLSurfaceView mSurfaceView;
    private boolean mAttached;
    private BitmapInfo mBitmapInfo = new BitmapInfo();

    public BigoRendererView(Context context) {
        super(context);
        init(context);
    }

    public BigoRendererView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BigoRendererView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Every constructor calls this. The surface starts GONE, and with LiveGLSurfaceView it cannot
     * be shown until setRenderer has run.
     */
    private void init(Context context) {
        mSurfaceView = createSurface(context);
        mSurfaceView.setVisibility(View.GONE);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(mSurfaceView, params);
    }

    @NonNull
    public GLSurfaceView getSurfaceView() {
        return mSurfaceView;
    }

    public boolean isAttached() {
        return mAttached;
    }

    public interface BGCallBack {
        void onBitmapChanged(Bitmap bitmap, int width, int height);
    }

    public static class BitmapInfo {
        Bitmap mBgBitmap;
        int mBitmapWidth;
        int mBitmapHeight;
        BGCallBack mCallBack;
    }

    public void setBackgroundCallBack(BGCallBack callBack) {
        mBitmapInfo.mCallBack = callBack;
    }

    public void setBackgroundBitmap(Bitmap bitmap, int width, int height) {
        // The bitmap is compared by reference, together with the width and height. For example,
        // passing the same Bitmap object at 720x1280 a second time returns early and does not call
        // the callback.
        if (mBitmapInfo.mBgBitmap == bitmap && mBitmapInfo.mBitmapWidth == width && mBitmapInfo.mBitmapHeight == height) {
            //的确没有数据改变
            return;
        }
        mBitmapInfo.mBgBitmap = bitmap;
        mBitmapInfo.mBitmapWidth = width;
        mBitmapInfo.mBitmapHeight = height;
        if (mBitmapInfo.mCallBack != null) {
            mBitmapInfo.mCallBack.onBitmapChanged(mBitmapInfo.mBgBitmap, mBitmapInfo.mBitmapWidth, mBitmapInfo.mBitmapHeight);
        }
    }

    public Bitmap getBackGroundBitmap() {
        return mBitmapInfo.mBgBitmap;
    }

    public int getBackGroundBitmapWidth() {
        return mBitmapInfo.mBitmapWidth;
    }

    public int getBackGroundBitmapHeight() {
        return mBitmapInfo.mBitmapHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAttached = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mAttached = false;
        // A listener set before detaching is not called after re-attaching; setBackgroundCallBack
        // has to be called again.
        mBitmapInfo.mCallBack = null;
    }

    /**
     * init calls this during construction, so an override runs before the subclass's own field
     * initializers.
     */
    protected GLSurfaceView createSurface(Context context) {
        return new LiveGLSurfaceView(context);
    }

    public static class LiveGLSurfaceView extends GLSurfaceView {
        /**
         * Becomes true once setRenderer completes and is never reset. It gates visibility and all
         * later GL setup calls.
         */
        private AtomicBoolean isRender = new AtomicBoolean(false);

        public LiveGLSurfaceView(Context context) {
            super(context);
        }

        public LiveGLSurfaceView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public void setVisibility(int visibility) {
            if (getVisibility() == visibility) {
                return;
            }
            // A request to show the surface before a renderer exists is ignored. For example,
            // setVisibility(VISIBLE) right after init leaves the surface GONE. Hiding it is always
            // allowed.
            if (visibility == VISIBLE && !isRender.get()) {
                return;
            }
            super.setVisibility(visibility);
        }

        @Override
        public void setEGLConfigChooser(EGLConfigChooser configChooser) {
            // GLSurfaceView rejects an EGL config chooser set after its renderer by throwing, so
            // this call is skipped quietly instead.
            if (isRender.get()) return;
            super.setEGLConfigChooser(configChooser);
        }

        @Override
        public void setRenderer(Renderer renderer) {
            if (isRender.get()) return;
            super.setRenderer(renderer);
            // The flag is set only after super.setRenderer returns, so if that call throws, the
            // flag stays false.
            isRender.set(true);
        }

        @Override
        public void setEGLContextClientVersion(int version) {
            // Like the config chooser, the client version can only take effect before the renderer
            // is set, so later calls are dropped.
            if (isRender.get()) return;
            super.setEGLContextClientVersion(version);
        }
    }
}
