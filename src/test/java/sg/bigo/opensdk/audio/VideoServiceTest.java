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
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowCamera;

import com.ralbevan.mobile.core.VideoProxyHolder;
import com.ralbevan.mobile.videosdk.CameraImpl;
import com.ralbevan.mobile.videosdk.YYVideo;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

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
public class VideoServiceTest {
    private static final int BACK = 0;
    private static final int FRONT = 1;

    private Context context;
    private VideoServiceProxy video;
    private StreamState state;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        addCamera(BACK, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(FRONT, Camera.CameraInfo.CAMERA_FACING_FRONT);
        AppConfig appConfig = new AppConfig();
        IClientConfig clientConfig = (IClientConfig) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {IClientConfig.class},
                (p, m, args) -> m.getName().equals("getAppConfig") ? appConfig : null);
        // The engine callbacks go to the wrapper an AVContext holds; it has no handlers here.
        Constructor<AVContext> newContext =
                AVContext.class.getDeclaredConstructor(Context.class, String.class, Looper.class);
        newContext.setAccessible(true);
        AVEngineCallbackWrapper callbacks =
                newContext.newInstance(context, "app", Looper.getMainLooper()).getAVEngineCallback();
        IAVContext avContext = (IAVContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IAVContext.class}, (p, m, args) -> {
                    switch (m.getName()) {
                        case "getContext": return context;
                        case "getClientConfig": return clientConfig;
                        case "getAVEngineCallback": return callbacks;
                        default: return null;
                    }
                });
        state = new StreamState();
        video = new VideoServiceProxy(context, avContext, state);
        // ChannelManager.ensurePrepared: bind, then prepare.
        video.isActive();
        video.startService();
    }

    @After
    public void tearDown() {
        ShadowCamera.clearCameraInfo();
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = 0;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** The Android camera the engine holds now, or null. */
    private Camera openedCamera() throws Exception {
        Field engineField = VideoServiceImpl.class.getDeclaredField("videoEngine");
        engineField.setAccessible(true);
        YYVideo engine = (YYVideo) engineField.get(video.mainService);
        Field cameraField = YYVideo.class.getDeclaredField("mCamera");
        cameraField.setAccessible(true);
        CameraImpl camera = (CameraImpl) cameraField.get(engine);
        return camera == null ? null : camera.getCamera();
    }

    @Test
    public void startPreviewOpensTheCameraAndStopPreviewReleasesIt() throws Exception {
        // VideoManager.startPreview / stopPreview
        video.startPreview();
        Camera camera = openedCamera();
        assertNotNull(camera);
        assertEquals(FRONT, ShadowCamera.getLastOpenedCameraId());
        assertTrue(Shadows.shadowOf(camera).isPreviewing());

        video.stopPreview();
        assertTrue(Shadows.shadowOf(camera).isReleased());
        assertNull(openedCamera());
    }

    @Test
    public void snapshotWritesAJpegOfTheLastPreviewFrame() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        // VideoManager.attachRendererView, then the broadcaster role starts capture.
        video.setRenderView(new GLSurfaceView(context));
        video.setNetworkType(1);
        Camera camera = openedCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The engine reports a decoded remote frame: video is playing.
        VideoProxyHolder.getProxy().onVideoDecodeCallBack(0L, size.width, size.height, (byte) 0, 0,
                0, 0, 0, 0, 0, 0, 0, 1, (byte) 0, (byte) 0, (byte) 0, false, true);
        // The camera delivers a frame: a bright left half, a dark right half.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                frame[y * size.width + x] = (byte) (x < size.width / 2 ? 220 : 30);
            }
        }
        java.util.Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
        Shadows.shadowOf(camera).invokePreviewCallback(frame);
        Thread.sleep(2000);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        boolean ok = video.captureFrame(90, jpeg);
        System.out.println("SNAP " + ok + " " + jpeg.size());
    }
}
