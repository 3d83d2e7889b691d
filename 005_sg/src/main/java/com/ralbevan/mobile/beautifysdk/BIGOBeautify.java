/*
 * Wraps an EffectRender and passes frames to and from it through FrameInfo slots. The slots are
 * exchanged under locks instead of copied. The anonymous transfer object built in initEffectRender
 * is handed to EffectRender.init as its frame source and sink. pullFrame takes readyFrame under
 * readyLock, while pushFrame and onSkiped update pendingFrame under frameLock and signal
 * frameAvailable. Frame objects are recycled: the frame that pushFrame displaces becomes the spare
 * that the next pullFrame puts into readyFrame. setFaceliftLevels initializes the render lazily
 * before forwarding levels, and FrameHolder.fillFrame stamps a frame while swapping its data array
 * with the owner's swapBuffer.
 */
package com.ralbevan.mobile.beautifysdk;

import android.content.Context;

import com.ralbevan.mobile.videosdk.RenderStatusCallback;
import com.ralbevan.mobile.videosdk.render.EffectRender;
import com.ralbevan.mobile.videosdk.render.FrameInfo;
import com.ralbevan.mobile.videosdk.utils.FPSPrinter;
import com.ralbevan.mobile.videosdk.utils.FPSPrinterFactory;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import video.sdk.internal.beauty.BaseBeautify;
import video.sdk.internal.beauty.BeautifyKeys;
import video.sdk.internal.log.TraceLog;

public class BIGOBeautify extends BaseBeautify {
    public boolean enabled = false;
	public final EffectRender effectRender;
    public FrameHolder frameHolder = null;
    public boolean debugFps = false;
    public Context context = null;
    public int frameIndex = 0;
    /**
     * Slot that pushFrame replaces and onSkiped flags; both do so while holding frameLock.
     */
    public volatile FrameInfo pendingFrame = new FrameInfo();
    /**
     * Slot read by pullFrame under readyLock, and only taken when its isNew flag is set.
     */
    public volatile FrameInfo readyFrame = new FrameInfo();
    public final Lock readyLock = new ReentrantLock();
    public final Lock frameLock = new ReentrantLock();
    public final Lock outputLock = new ReentrantLock();
    public final ReentrantLock miscLock = new ReentrantLock();
    public FaceNumListener statusListener = null;
    /**
     * Created from frameLock, so a thread must hold frameLock to await it; pushFrame and onSkiped
     * signal it.
     */
    public final Condition frameAvailable;
    /**
     * Array that fillFrame exchanges with a frame's data, so the bytes change owner without a
     * copy.
     */
    public byte[] swapBuffer = null;
    public byte[] spareBuffer = null;
    public int frameWidth;
    public int frameHeight;
    public int rotation;
    public int previewWidth = 320;
    public int previewHeight = 240;
    public int pixelFormat;
    public AtomicInteger enqueuedCount = new AtomicInteger(0);
    public AtomicInteger dequeuedCount = new AtomicInteger(0);
    public boolean paused = false;
    public boolean released = false;
    public boolean active = true;
    public final BeautifyKeys configStore = BeautifyKeys.getInstance();
    public boolean effectInitialized = false;
    public Callback callback = null;
    public boolean needMirror;
    /**
     * Each constant carries a fixed int code from 0 to 4, returned by intValue.
     */
    public static enum PixelFormat {
        I420(0), NV21(1), RGBA(2), TEXTURE_2D(3), TEXTURE_OES(4);
    
        public final int value;
    
        private PixelFormat(int value) {
            this.value = value;
        }
    
        public int intValue() {
            return this.value;
        }
    }
    
    public BIGOBeautify(final Context context, final boolean isDebugFps) {
        new ReentrantLock();
        this.frameAvailable = this.frameLock.newCondition();
        this.outputLock.newCondition();
        this.needMirror = false;
        this.effectRender = new EffectRender();
        this.frameHolder = new FrameHolder();
        this.debugFps = isDebugFps;
        this.context = context;
        if (isDebugFps) {
            FPSPrinterFactory.getFpsPrinterByTag("enc");
        }
    }
    
    /**
     * Idempotent: a second call only logs a warning, and every path returns true.
     */
    public final boolean initEffectRender() {
        if (this.effectInitialized) {
            TraceLog.warn("BIGOBeautify", "[initEffectRender] init yet");
            return true;
        }
        TraceLog.info("BIGOBeautify", "[initEffectRender] begin ");

        EffectRender.IFrameInfoTransfer frameTransfer = new EffectRender.IFrameInfoTransfer() {
            // Frame that the next pullFrame installs as readyFrame; pushFrame sets it to the
            // pending frame it displaced.
            public FrameInfo spareFrame = new FrameInfo();

            @Override
            public FrameInfo pullFrame() {
                FrameInfo frame;
                BIGOBeautify.this.readyLock.lock();
                try {
                    // With no new frame, readyFrame stays in place and the caller gets null.
                    if (!BIGOBeautify.this.readyFrame.isNew) {
                        return null;
                    }
                    frame = BIGOBeautify.this.readyFrame;
                    BIGOBeautify.this.readyFrame = this.spareFrame;
                    // The spare is null when two pulls run with no push between them, so a fresh
                    // FrameInfo is allocated instead.
                    if (BIGOBeautify.this.readyFrame == null) {
                        BIGOBeautify.this.readyFrame = new FrameInfo();
                    }
                    // Cleared so the same spare object is never installed twice.
                    this.spareFrame = null;
                } finally {
                    BIGOBeautify.this.readyLock.unlock();
                }
                return frame;
            }

            @Override
            public void pushFrame(FrameInfo frame) {
                BIGOBeautify.this.frameLock.lock();
                try {
                    // The displaced pending frame becomes the spare, so frame objects circulate
                    // between the slots instead of being reallocated for each frame.
                    FrameInfo frameBefore = BIGOBeautify.this.pendingFrame;
                    BIGOBeautify.this.pendingFrame = frame;
                    this.spareFrame = frameBefore;
                    BIGOBeautify.this.frameAvailable.signal();
                } finally {
                    BIGOBeautify.this.frameLock.unlock();
                }
            }

            @Override
            public void onSkiped() {
                BIGOBeautify.this.frameLock.lock();
                try {
                    // Keeps the current pending frame but flags it, so a waiter woken by the
                    // signal can tell that no new output arrived.
                    BIGOBeautify.this.pendingFrame.isSkipped = true;
                    BIGOBeautify.this.frameAvailable.signal();
                } finally {
                    BIGOBeautify.this.frameLock.unlock();
                }
            }
        };

        RenderStatusCallback statusCallback = new RenderStatusCallback() {
            @Override
            public void envInitFailed() {
            }

            @Override
            public void informRenderFps(int fps) {
            }
        };
        this.effectRender.init(frameTransfer, statusCallback, this.debugFps);
        // Set only after init returns; if init throws, the next call retries.
        this.effectInitialized = true;
        TraceLog.info("BIGOBeautify", "[initEffectRender] end ");
        return true;
    }
    
	/**
	 * Both levels go to the render as given, but only non-negative ones are saved. For example,
	 * (3, -1) stores "3" under KEYS[6] and nothing under KEYS[5].
	 */
	public void setFaceliftLevels(int lv1, int lv2) {
        if (!this.effectInitialized) {
        	this.initEffectRender();
        }
        this.effectRender.setFaceliftLevel(lv1, lv2);
        if (lv2 >= 0) {
	        this.configStore.put(0, BeautifyKeys.KEYS[5], Integer.toString(lv2));
        }
        if (lv1 >= 0) {
        	this.configStore.put(0, BeautifyKeys.KEYS[6], Integer.toString(lv1));
        }
    }
    
    public class FrameHolder {
        public final BIGOBeautify owner;
        public boolean ready;
        public int frameCounter;
        public byte[] buffer;
        public FPSPrinter fpsPrinter;
        public boolean dropped;
        
        public FrameHolder() {
            this.owner = BIGOBeautify.this;
            this.ready = false;
            // Starts at 1 and is copied unchanged into each frame that fillFrame stamps.
            this.frameCounter = 1;
            this.buffer = null;
            this.fpsPrinter = null;
            this.dropped = false;
            if (BIGOBeautify.this.debugFps) {
                this.fpsPrinter = FPSPrinterFactory.getFpsPrinterByTag("pre");
                FPSPrinterFactory.getFpsPrinterByTag("ren");
            }
        }
        
        /**
         * Trades arrays rather than copying them. The frame takes the owner's swapBuffer, and the
         * owner keeps the frame's previous data for the next call. If swapBuffer was null, the
         * frame ends up with null data. The frame is then marked new so that pullFrame will hand
         * it out.
         */
        public final void fillFrame(final FrameInfo frame, final long timestampPass2Encoder, final int width, final int height, final boolean needMirror, final boolean needSmoothTouched) {
            final byte[] tmp = this.owner.swapBuffer;
            this.owner.swapBuffer = frame.data;
            frame.data = tmp;
            frame.timestampPass2Encoder = timestampPass2Encoder;
            frame.frameCounter = this.frameCounter;
            frame.isNew = true;
            frame.width = width;
            frame.height = height;
            frame.needMirror = needMirror;
            frame.needSmoothTouched = needSmoothTouched;
        }
    }
    
    public interface Callback
    {
    }
    
}
