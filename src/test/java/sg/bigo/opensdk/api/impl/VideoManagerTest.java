/*
 * Checks that VideoManager holds back a layout pass while a canvas still has a layout pending,
 * then sends its seat once the canvas is laid out. The video service, channel manager and AV
 * context are dynamic proxies. The video proxy keeps each map passed to setRenderInfos, and the
 * channel proxy answers getChannelUser with uid 7 on seat 1. The context proxy hands out those two
 * proxies and a fresh StreamState. Global layouts are fired by hand before and after the canvas is
 * laid out again.
 */
package sg.bigo.opensdk.api.impl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import sg.bigo.opensdk.api.IAVContext;
import sg.bigo.opensdk.api.IChannelManagerEx;
import sg.bigo.opensdk.api.struct.BigoRendererView;
import sg.bigo.opensdk.api.struct.ChannelMicUser;
import sg.bigo.opensdk.api.struct.RendererCanvas;
import sg.bigo.opensdk.api.struct.VideoCanvas;
import sg.bigo.opensdk.api.struct.VideoRenderInfo;
import sg.bigo.opensdk.audio.StreamState;
import sg.bigo.opensdk.audio.VideoService;

/**
 * VideoManager's canvas layout, with the seats it sends to the video service recorded.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoManagerTest {

    @Test
    public void aCanvasStillWaitingForLayoutGetsItsSeatAtTheNextGlobalLayout() {
        List<Map<Integer, VideoRenderInfo>> sent = new ArrayList<>();
        // The handler returns null for every method, which works for void and object results; a
        // method with a primitive return would throw when unboxing null.
        VideoService video = (VideoService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {VideoService.class}, (p, m, args) -> {
                    if (m.getName().equals("setRenderInfos")) {
                        // The map is stored as passed, so sent.size() counts how many layout
                        // passes reached the video service.
                        sent.add((Map<Integer, VideoRenderInfo>) args[0]);
                    }
                    return null;
                });
        // uid 7 is on mic seat 1
        IChannelManagerEx channels = (IChannelManagerEx) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IChannelManagerEx.class}, (p, m, args) -> m.getName().equals("getChannelUser")
                        ? Collections.singletonMap(7L, new ChannelMicUser("room", 1L, 7L, 1, 0)) : null);
        StreamState state = new StreamState();
        // Any method other than these three returns null.
        IAVContext avContext = (IAVContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IAVContext.class}, (p, m, args) -> {
                    switch (m.getName()) {
                        case "getVideoService": return video;
                        case "getChannelManager": return channels;
                        case "getMediaSdkState": return state;
                        default: return null;
                    }
                });
        VideoManager manager = new VideoManager(avContext);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BigoRendererView renderView = new BigoRendererView(activity);
        RendererCanvas canvas = new RendererCanvas(activity);
        renderView.addView(canvas, new RelativeLayout.LayoutParams(100, 100));
        activity.setContentView(renderView);
        // Idling lets the first layout finish before the manager attaches to the view.
        shadowOf(Looper.getMainLooper()).idle();

        manager.attachRendererView(renderView);
        manager.setupRemoteVideo(new VideoCanvas(7L, canvas));
        // A global layout comes while the canvas still waits for its own layout, so the pass is
        // put off.
        canvas.requestLayout();
        // dispatchOnGlobalLayout is called directly, so the pass runs at once rather than on a
        // later frame.
        renderView.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(0, sent.size());
        // The canvas is laid out where it was, so it reports no change of its own.
        canvas.layout(canvas.getLeft(), canvas.getTop(), canvas.getRight(), canvas.getBottom());
        renderView.getViewTreeObserver().dispatchOnGlobalLayout();

        assertEquals(1, sent.size());
        // Key 1 is the mic seat from the channel proxy, and its render info carries uid 7.
        assertEquals(7L, sent.get(0).get(1).uid);
    }
}
