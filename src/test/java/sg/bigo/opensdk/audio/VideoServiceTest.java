/*
 * Tests drive a VideoServiceProxy that rests on a real AVContext's callback wrapper and on
 * dynamic-proxy IAVContext and IClientConfig objects. Robolectric's camera shadow supplies one
 * back and one front camera, and a shadow of YYVideoJniProxy records the encode-parameter natives.
 * Before each test, setUp builds the proxy and calls isActive and then startService; tearDown
 * stops preview and clears the camera list. Tests read the engine's private fields by reflection
 * to see which Android camera is open and which views are mapped. Engine-side events are fed in
 * through VideoProxyHolder.getProxy().
 */
package sg.bigo.opensdk.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowCamera;

import com.ralbevan.mobile.core.VideoProxyHolder;
import com.ralbevan.mobile.videosdk.CameraImpl;
import com.ralbevan.mobile.videosdk.VideoEncoderConfiguration;
import com.ralbevan.mobile.videosdk.YYVideo;
import com.ralbevan.mobile.videosdk.YYVideoJniProxy;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import sg.bigo.opensdk.api.callback.BigoMediaSideCallback;
import sg.bigo.opensdk.api.IAVContext;
import sg.bigo.opensdk.api.IClientConfig;
import sg.bigo.opensdk.api.impl.AVContext;
import sg.bigo.opensdk.api.impl.AVEngineCallbackWrapper;
import sg.bigo.opensdk.api.struct.AppConfig;

/**
 * The video service as AVEngineFactoryImpl builds it (VideoServiceProxy over VideoServiceImpl and
 * YYVideo), called with the names VideoManager uses. Android's camera is Robolectric's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoServiceTest.RecordingJniProxy.class)
public class VideoServiceTest {

    /** Records the engine natives the encode parameters end in; the rest stay no-ops. */
    @Implements(YYVideoJniProxy.class)
    public static class RecordingJniProxy {
        /**
         * Static, so entries outlive a test instance; the encode test clears it before recording.
         * The synchronized list keeps appends from any calling thread from racing the test's final
         * read.
         */
        static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

        /**
         * Replaces the native and records one entry per call, e.g. "setConfigEncParam <type> 15
         * true".
         */
        @Implementation
        protected void yyvideo_setConfigEncParam(int id, int value, boolean isCover) {
            calls.add("setConfigEncParam " + id + " " + value + " " + isCover);
        }

        /**
         * Recorded right after the matching setConfigEncParam entry, as the encode test's expected
         * list shows.
         */
        @Implementation
        protected void yyvideo_setConfigResolutionType(int type, boolean force) {
            calls.add("setConfigResolutionType " + type + " " + force);
        }
    }
    /**
     * These ids are passed to ShadowCamera.addCameraInfo and compared with getLastOpenedCameraId;
     * a first preview opens FRONT (id 1).
     */
    private static final int BACK = 0;
    private static final int FRONT = 1;

    private Context context;
    private VideoServiceProxy video;
    private StreamState state;
    /**
     * Set only by the side-info test; as a field it stays strongly reachable for as long as the
     * test instance lives.
     */
    private BigoMediaSideCallback sideCallback;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Registers ids 0 and 1 in Robolectric's camera list; tearDown clears them again.
        addCamera(BACK, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(FRONT, Camera.CameraInfo.CAMERA_FACING_FRONT);
        AppConfig appConfig = new AppConfig();
        // Only getAppConfig is answered; every other method returns null, so the code under test
        // must not call a primitive-returning method here, which would fail when null is unboxed.
        IClientConfig clientConfig = (IClientConfig) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {IClientConfig.class},
                (p, m, args) -> m.getName().equals("getAppConfig") ? appConfig : null);
        // The engine callbacks go to the wrapper an AVContext holds; it has no handlers here.
        Constructor<AVContext> newContext =
                AVContext.class.getDeclaredConstructor(Context.class, String.class, Looper.class);
        // The constructor isn't public, so access checks are lifted before newInstance.
        newContext.setAccessible(true);
        // The AVContext is built only for its callback wrapper and then dropped; the proxy below
        // stands in as the IAVContext the service sees.
        AVEngineCallbackWrapper callbacks =
                newContext.newInstance(context, "app", Looper.getMainLooper()).getAVEngineCallback();
        IAVContext avContext = (IAVContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IAVContext.class}, (p, m, args) -> {
                    // Dispatch is by name alone, so overloads of a method share one answer; all
                    // other methods get null.
                    switch (m.getName()) {
                        case "getContext": return context;
                        case "getClientConfig": return clientConfig;
                        case "getAVEngineCallback": return callbacks;
                        default: return null;
                    }
                });
        // A fresh StreamState and proxy for each test, so no stream or camera state carries over.
        state = new StreamState();
        video = new VideoServiceProxy(context, avContext, state);
        // ChannelManager.ensurePrepared: bind, then prepare.
        video.isActive();
        video.startService();
    }

    @After
    public void tearDown() {
        // Releases any camera a test left open before the camera list is cleared, since
        // stopPreview releases it (see the first test).
        video.stopPreview();
        ShadowCamera.clearCameraInfo();
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        // Orientation 0: the image needs no rotation to show upright.
        info.orientation = 0;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** The Android camera the engine holds now, or null. */
    private Camera openedCamera() throws Exception {
        Field engineField = VideoServiceImpl.class.getDeclaredField("videoEngine");
        engineField.setAccessible(true);
        // video.mainService is the VideoServiceImpl that owns the YYVideo engine.
        YYVideo engine = (YYVideo) engineField.get(video.mainService);
        Field cameraField = YYVideo.class.getDeclaredField("mCamera");
        cameraField.setAccessible(true);
        CameraImpl camera = (CameraImpl) cameraField.get(engine);
        // A null mCamera is how the tests tell that the engine holds no camera.
        return camera == null ? null : camera.getCamera();
    }

    @Test
    public void startPreviewOpensTheCameraAndStopPreviewReleasesIt() throws Exception {
        // VideoManager.startPreview / stopPreview
        video.startPreview();
        Camera camera = openedCamera();
        assertNotNull(camera);
        // The first preview picks the front camera, id 1, not id 0.
        assertEquals(FRONT, ShadowCamera.getLastOpenedCameraId());
        assertTrue(Shadows.shadowOf(camera).isPreviewing());

        video.stopPreview();
        assertTrue(Shadows.shadowOf(camera).isReleased());
        // Besides releasing the Android camera, the engine also drops its CameraImpl.
        assertNull(openedCamera());
    }

    @Test
    public void customCaptureKeepsTheCameraClosed() throws Exception {
        // VideoManager.enableCustomVideoCapture, then startPreview
        video.setFlashEnabled(true);
        video.startPreview();
        assertNull(openedCamera());

        // Clearing the flag lets the same proxy open the camera on the next startPreview, so the
        // flag is checked when preview starts.
        video.setFlashEnabled(false);
        video.startPreview();
        assertNotNull(openedCamera());
    }

    @Test
    public void switchCameraReopensOnTheOtherCamera() throws Exception {
        video.startPreview();
        Camera front = openedCamera();

        // VideoManager.switchCamera
        video.releaseVideo();
        // releaseVideo releases the open camera and reopens on the other id with preview running.
        assertTrue(Shadows.shadowOf(front).isReleased());
        assertEquals(BACK, ShadowCamera.getLastOpenedCameraId());
        assertTrue(Shadows.shadowOf(openedCamera()).isPreviewing());

        // A second call goes back to id 1, so each call toggles between the two ids.
        video.releaseVideo();
        assertEquals(FRONT, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void snapshotWritesAJpegOfTheLastPreviewFrame() throws Exception {
        // VideoManager.attachRendererView; the broadcaster role starts capture and preview.
        video.setRenderView(new GLSurfaceView(context));
        video.setNetworkType(1);
        Camera camera = openedCamera();
        // The frame buffer is sized from the preview size the engine set on the camera.
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The engine reports a decoded remote frame, so video is playing.
        VideoProxyHolder.getProxy().onVideoDecodeCallBack(0L, size.width, size.height, (byte) 0, 0,
                0, 0, 0, 0, 0, 0, 0, 1, (byte) 0, (byte) 0, (byte) 0, false, true);

        // The camera delivers a frame: the left half bright, the right half dark, grey chroma.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Y plane: the first width*height bytes, one per pixel, row by row; the chroma half
        // follows. For a 4x2 frame the buffer is 12 bytes: 8 Y, then 4 chroma.
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                frame[y * size.width + x] = (byte) (x < size.width / 2 ? 220 : 30);
            }
        }
        // Chroma 128 means no colour difference, so the decoded pixels are pure grey at the luma
        // level.
        Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
        // Hands the frame to the preview callback the engine registered, as the camera would.
        Shadows.shadowOf(camera).invokePreviewCallback(frame);

        // The frame reaches the snapshot buffer through the beautify threads.
        BufferedImage image = null;
        // The frame arrives asynchronously, so snapshots are retried every 20 ms for up to 10 s.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            // VideoManager.snapshot
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            if (video.captureFrame(90, jpeg)) {
                image = ImageIO.read(new ByteArrayInputStream(jpeg.toByteArray()));
                // Keeps polling until the bright half appears; an earlier capture can hold an
                // older frame. Quarter width, mid-height lies deep in the left half, away from the
                // edge JPEG blurs.
                if (luma(image, size.width / 4, size.height / 2) > 150) {
                    break;
                }
            }
            Thread.sleep(20);
        }
        assertNotNull(image);
        assertEquals(size.width, image.getWidth());
        assertEquals(size.height, image.getHeight());
        // Thresholds 150 and 80 leave room around 220 and 30 for JPEG and colour-conversion error.
        assertTrue(luma(image, size.width / 4, size.height / 2) > 150);
        assertTrue(luma(image, size.width * 3 / 4, size.height / 2) < 80);
        // the JPEG encoder refuses a quality past 100
        assertFalse(video.captureFrame(101, new ByteArrayOutputStream()));
    }

    private static int luma(BufferedImage image, int x, int y) {
        int rgb = image.getRGB(x, y);
        // Plain mean of R, G and B; for grey pixels all three match, e.g. 0xDCDCDC gives
        // (220+220+220)/3 = 220.
        return (((rgb >> 16) & 0xff) + ((rgb >> 8) & 0xff) + (rgb & 0xff)) / 3;
    }

    @Test
    public void maxEncodeParamsReachTheEngineAsTypeThenFrameRate() {
        int type = VideoEncoderConfiguration.VideoResolutionConfigType.Resolution_1User_std.getValue();
        // calls is static, so entries from setup or earlier tests are dropped first.
        RecordingJniProxy.calls.clear();
        // VideoManager.setAllVideoMaxEncodeParams
        video.setResolution(type, 15);
        // The frame rate is capped at 30, and zero or less means no limit (-1).
        video.setResolution(type, 60);
        video.setResolution(type, 0);

        // Each setResolution yields exactly two natives in this order, with isCover and force
        // true; the rates map 15 to 15, 60 to 30 and 0 to -1.
        assertEquals(Arrays.asList(
                "setConfigEncParam " + type + " 15 true", "setConfigResolutionType " + type + " true",
                "setConfigEncParam " + type + " 30 true", "setConfigResolutionType " + type + " true",
                "setConfigEncParam " + type + " -1 true", "setConfigResolutionType " + type + " true"),
                RecordingJniProxy.calls);
    }

    @Test
    public void sideInfoFromTheEngineReachesTheAppCallback() {
        List<String> received = new ArrayList<>();
        // AVEngine.setBigoMediaSideCallback; the engine holds it weakly, so the app keeps it
        sideCallback = (uid, data, length) ->
                received.add(uid + " " + new String(data.array(), 0, length));
        video.setSideCallback(sideCallback);

        // Seven bytes with length 5: the app must receive only "hello", so the length passes
        // through unchanged.
        VideoProxyHolder.getProxy().onMediaSideCallback(42L, "hello!!".getBytes(), 5);

        assertEquals(Collections.singletonList("42 hello"), received);
    }

    @Test
    public void aNullViewTakesTheUidOffTheViews() throws Exception {
        Field engineField = VideoServiceImpl.class.getDeclaredField("videoEngine");
        engineField.setAccessible(true);
        Field viewsField = YYVideo.class.getDeclaredField("glSurfaceViewMap");
        viewsField.setAccessible(true);
        // The live map object, so the asserts below see later changes without reading the field
        // again.
        Object views = viewsField.get(engineField.get(video.mainService));
        // AVEngine.setupRemoteView(new BigoVideoCanvas(7, view)), then with a null view
        GLSurfaceView view = new GLSurfaceView(context);
        video.removeRemoteRenderView(7L, view);
        // Map.equals compares entries, so any Map type matches the singleton map.
        assertEquals(Collections.singletonMap(7L, view), views);
        video.removeRemoteRenderView(7L, null);
        assertEquals(Collections.emptyMap(), views);
    }
}
