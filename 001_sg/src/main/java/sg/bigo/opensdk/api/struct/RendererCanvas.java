/*
 * A View that must sit somewhere below a BigoRendererView; attaching it anywhere else throws
 * IllegalStateException, except in the layout editor. It tracks whether it is attached, notifies
 * an optional Callback when a layout pass reports a change, and has an empty draw. compareTo
 * orders two attached canvases by their child indexes at the first level where their ancestor
 * paths from a shared BigoRendererView split, so a canvas under a later child compares greater.
 */
package sg.bigo.opensdk.api.struct;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@DataClass
public class RendererCanvas extends View implements Comparable<RendererCanvas> {
    private static final String TAG = "RendererCanvas";

    private boolean mAttached;
    private Callback mCallback;

    public RendererCanvas(Context context) {
        this(context, null);
    }

    public RendererCanvas(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RendererCanvas(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Overridden with an empty body, so neither the background nor onDraw is drawn for this view.
     */
    @Deprecated
    public void draw(Canvas canvas) {
    }

    @Deprecated
    public void setCallback(Callback callback) {
        this.mCallback = callback;
    }

    @Deprecated
    public boolean isAttached() {
        return mAttached;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Copied into a local variable so the null check and the call use the same reference.
        Callback cb = mCallback;
        if (changed && cb != null) {
            cb.onInvalidate();
        }
    }
    @Override
    protected void onAttachedToWindow() {
        // Set before the super call, so isAttached already returns true during the parent check
        // that follows.
        mAttached = true;
        super.onAttachedToWindow();
        if (!isInEditMode()) {
            // The layout editor is skipped so previews do not throw when there is no
            // BigoRendererView ancestor.
            checkAttachToRendererView();
        }
    }
    @Override
    protected void onDetachedFromWindow() {
        mAttached = false;
        super.onDetachedFromWindow();
    }

    /**
     * Walks up each ViewParent. Reaching the top without meeting a BigoRendererView throws, which
     * makes the attach fail.
     */
    private void checkAttachToRendererView() {
        ViewParent parent = getParent();
        while (parent != null) {
            if (parent instanceof BigoRendererView) return;
            parent = parent.getParent();
        }

        throw new IllegalStateException("BigoCanvas must within BigoRendererView for render correctly");
    }



    @Override
    public int compareTo(RendererCanvas another) {
        // Returns 0, meaning equal, for null, for self, and when either canvas is detached.
        if (another == null || another == this || !another.isAttached() || !isAttached()) return 0;
        List<View> list1 = getViewPath(this);
        List<View> list2 = getViewPath(another);
        // A path shorter than 2 occurs when the canvas has no ViewGroup parent. When no
        // BigoRendererView encloses a canvas, its path stays in upward order and starts with the
        // canvas itself, so the first-element check returns 0.
        if (list1.size() < 2 || list2.size() < 2) return 0;
        if (list1.get(0) != list2.get(0)) return 0;
        int minSize = Math.min(list1.size(), list2.size());
        ViewGroup groupCommonParent = (ViewGroup) list1.get(0);
        // Example: paths [R, A, c1] and [R, B, c2] differ at index 1, giving R.indexOfChild(A)
        // minus R.indexOfChild(B), such as 0 - 2 = -2, so c1 sorts first.
        for (int i = 1; i < minSize; i++) {
            View v1 = list1.get(i);
            View v2 = list2.get(i);
            if (v1 != v2) {
                int ind1 = groupCommonParent.indexOfChild(v1);
                int ind2 = groupCommonParent.indexOfChild(v2);
                return ind1 - ind2;
            }
            // The shared view becomes the parent whose children are compared on the next step.
            groupCommonParent = (ViewGroup) v1;
        }

        return 0;
    }

    /**
     * Collects the canvas and its ancestors upward, stopping at the first BigoRendererView, then
     * reverses the list so that view is at index 0. If a non-ViewGroup parent is reached first,
     * the list is returned unreversed, with the canvas first.
     */
    private List<View> getViewPath(RendererCanvas view) {
        List<View> list = new ArrayList<>();
        View parent = view;
        while (true) {
            list.add(parent);
            if (parent instanceof BigoRendererView) break;
            ViewParent p = parent.getParent();
            if (!(p instanceof ViewGroup))
                return list;
            parent = (ViewGroup) p;
        }

        Collections.reverse(list);
        return list;
    }

    public interface Callback {
        void onInvalidate();
    }
}
