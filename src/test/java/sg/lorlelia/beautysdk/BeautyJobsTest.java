package sg.lorlelia.beautysdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import com.lorlator.mobile.venus.VenusEffectService;
import com.ralbevan.mobile.beautifysdk.BIGOBeautify;
import com.ralbevan.mobile.util.AppType;
import com.ralbevan.mobile.videosdk.LorleliaARController;
import com.ralbevan.mobile.videosdk.YYVideo;
import com.ralbevan.mobile.videosdk.render.EffectRender;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import sg.bigo.opensdk.api.IAVEngine;
import sg.bigo.opensdk.audio.BeautifyService;

/**
 * Beautify job (GUIDE job 12) from YYVideo, the debug BeautifyService and IAVEngine's AR
 * controller down to BeautyController, EffectRender and the engine's native boundary.
 */
@RunWith(RobolectricTestRunner.class)
public class BeautyJobsTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ShadowLog.clear();
    }

    @After
    public void tearDown() {
        // Drops the shared engine, so every test builds its own.
        LorleliaARController.getARController().destroy();
    }

    private static Object store(String key) {
        return SdkRegistry.Holder.INSTANCE.store.get(key);
    }

    private static EffectRender effectRenderOf(YYVideo video) throws Exception {
        Field field = YYVideo.class.getDeclaredField("mEffectRender");
        field.setAccessible(true);
        return (EffectRender) field.get(video);
    }

    @Test
    public void beautifyLevelAndFilterReachControllerAndEffectRender() throws Exception {
        YYVideo video = new YYVideo(context, AppType.MultiConference, 1);

        video.setBeautifyStrength(30);
        video.setFilterProgress("/sdcard/filters/warm.png", 70);

        assertEquals(-30, store("softening_strength"));
        assertEquals("/sdcard/filters/warm.png", store("filter_lut_image_path"));
        assertEquals(70, store("filter_strength"));
        EffectRender effectRender = effectRenderOf(video);
        assertEquals(EffectRender.lutProcessType.FILTER, effectRender.mFilterStyle.mLutProcessType);
        assertEquals("/sdcard/filters/warm.png", effectRender.mFilterStyle.mLutImgPath);
        assertEquals(70, effectRender.mFilterStyle.mProgress);
        // The controller joined to the EffectRender now takes both the CPU and the texture path.
        EffectRenderer renderer = BeautyEngine.getInstance(context, 1).getRenderer();
        assertTrue(renderer.supportsFormat(ARControllerConstant.PixelFormat.I420));
        assertTrue(renderer.supportsFormat(ARControllerConstant.PixelFormat.TEXTURE_2D));

        // Smoothing is clamped to -100..0 whatever its sign; zero turns the CPU path off.
        video.setBeautifyStrength(-250);
        assertEquals(-100, store("softening_strength"));
        video.setBeautifyStrength(0);
        assertFalse(renderer.supportsFormat(ARControllerConstant.PixelFormat.I420));
    }

    @Test
    public void arControllerIsOneInstanceAndItsSettingsReachTheController() {
        new YYVideo(context, AppType.MultiConference, 1);

        LorleliaARController ar = IAVEngine.getARController();
        assertSame(ar, IAVEngine.getARController());
        assertTrue(ar.isInitialized());

        ar.setSofteningLevel(45);
        ar.setWhiteningLevel("/sdcard/lut/white.png", 40);
        ar.setFilterLevel("/sdcard/lut/cold.png", 55);
        ar.setEyeScaleLevel(25);
        ar.setFaceSlimLevel(10);

        assertEquals(-45, store("softening_strength"));
        assertEquals("/sdcard/lut/white.png", store("whitening_lut_image_path"));
        assertEquals(40, store("whitening_strength"));
        assertEquals("/sdcard/lut/cold.png", store("filter_lut_image_path"));
        assertEquals(55, store("filter_strength"));
        assertEquals(25, store("eye_scale_strength"));
        assertEquals(10, store("face_slim_strength"));

        // A whitening strength of zero leaves the texture path with nothing to draw.
        ar.setWhiteningLevel(null, 0);
        ar.setFilterLevel(null, 0);
        assertEquals("", store("whitening_lut_image_path"));
        assertFalse(BeautyEngine.getInstance(context, 1).getRenderer().supportsFormat(ARControllerConstant.PixelFormat.TEXTURE_2D));
    }

    @Test
    public void stickerWithMissingFileFailsAsReported() {
        // Debug builds create YYVideo with beauty mode 0, which puts the Venus engine in the chain.
        YYVideo video = new YYVideo(context, AppType.MultiConference, 0);
        // This host has no EGL: Venus runs without shared contexts, as SharedContextHolder leaves it
        // when none can be made.
        VenusEffectService.disableVenus();
        String models = context.getFilesDir().getAbsolutePath() + "/venus_models";
        video.enableVenusEngine(models, models);
        idleAllLoopers();

        video.loadStickerMaterial("/sdcard/stickers/missing_sticker");
        // One frame through the controller, as EffectRender's render thread hands it on.
        int width = 16;
        int height = 16;
        BeautyEngine.getInstance(context, 0).getRenderer().render(new byte[width * height * 3 / 2], 7, width, height, false);
        idleAllLoopers();

        assertTrue(logged("Sticker2", "[startShowSticker] initiateGestureMagic fail"));
        assertTrue(logged("EffectHelloSpi", "[LOAD_MATERIAL] load cb done false,0"));
    }

    @Test
    public void drawFrameCallbackGetsTheFrameReportAndFrameComesBack() {
        BeautifyService service = new BeautifyService(context);
        final Map<String, String> report = new HashMap<>();
        service.setBeautifyCallback((keys, values) -> {
            for (int i = 0; i < keys.length; i++) {
                report.put(keys[i], values[i]);
            }
        });
        service.setPreviewMode(30);
        int width = 8;
        int height = 4;
        byte[] frame = new byte[width * height * 3 / 2];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = (byte) (i + 1);
        }
        byte[] original = frame.clone();

        service.pushYuv(frame, width, height, BIGOBeautify.PixelFormat.I420.intValue(), 0);

        // Unrotated I420 comes back as it went in (the native smoothing is not run here).
        assertArrayEquals(original, frame);
        assertEquals("succ", report.get("toYuv"));
        assertEquals("false", report.get("toRender"));
        assertEquals("succ", report.get("getOutData"));
        assertEquals("30", report.get("touchSmoothStrength"));
        assertEquals(Integer.toString(width), report.get("width"));

        // An unknown pixel format is reported and leaves the frame alone.
        report.clear();
        service.pushYuv(frame, width, height, 7, 0);
        assertEquals("error", report.get("toYuv"));
        assertArrayEquals(original, frame);
    }

    @Test
    public void filterWithMissingLutIsReportedToTheDrawFrameCallback() throws Exception {
        BeautifyService service = new BeautifyService(context);
        final Map<String, String> report = new HashMap<>();
        service.setBeautifyCallback((keys, values) -> {
            for (int i = 0; i < keys.length; i++) {
                report.put(keys[i], values[i]);
            }
        });
        int width = 8;
        int height = 4;
        byte[] frame = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 60);
        try {
            // Starts the effect render thread; the LUT is loaded there.
            service.setWatermark(context.getFilesDir() + "/no_such_lut.png", 50);
            long deadline = System.currentTimeMillis() + 5000;
            while (!"failed".equals(report.get("filterTextureLoad")) && System.currentTimeMillis() < deadline) {
                service.pushYuv(frame, width, height, BIGOBeautify.PixelFormat.I420.intValue(), 0);
                Thread.sleep(20);
            }
            assertEquals("failed", report.get("filterTextureLoad"));
            // Without a loaded LUT the frames keep taking the direct path.
            assertEquals("false", report.get("toRender"));
        } finally {
            service.onActivityResume();
        }
    }

    private static void idleAllLoopers() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            Shadows.shadowOf(looper).idle();
        }
    }

    private static boolean logged(String tag, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }
}
