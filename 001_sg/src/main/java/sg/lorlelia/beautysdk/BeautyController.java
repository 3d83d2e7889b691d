/*
 * Runs a beauty-effect pipeline. The constructor builds an ordered list of render nodes and an
 * EffectRenderer that passes camera textures through them, while most setters only publish values
 * into the shared SdkRegistry store, which the nodes read on the next render. Texture frames go
 * through EffectRenderer.render: it merges this controller's ParamStore into the registry store,
 * prepares and chains every node, then removes the keys listed for removal. Byte frames go through
 * processFrame: it converts I420, NV21 or RGBA input to yuv420p, hands the result to
 * FrameRenderProcessor, rotates the output and converts it back into the caller's array.
 * loadResource starts the Venus engine on its own HandlerThread, and pause releases renderer
 * state, clears the store and drops references.
 */
package sg.lorlelia.beautysdk;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.HandlerThread;
import android.os.Message;
import android.view.WindowManager;

import com.lorlator.mobile.sharedcontext.ContextManager;
import com.lorlator.mobile.venus.VenusEffectService;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import sg.lorlelia.beautysdk.effect.listener.EffectAction;
import sg.lorlelia.beautysdk.effect.listener.EffectFlagListener;
import sg.lorlelia.beautysdk.effect.listener.EffectIntListener;
import sg.lorlelia.beautysdk.effect.venus.EffectHelloSpi;
import sg.lorlelia.beautysdk.effect.venus.FaceLiftState;
import sg.lorlelia.beautysdk.jni.VideoTools;
import sg.lorlelia.beautysdk.render.LorleliaFilterRender;
import sg.lorlelia.beautysdk.render.RenderChain;
import sg.lorlelia.beautysdk.render.RenderNode;
import sg.lorlelia.beautysdk.util.Logger;
import sg.lorlelia.beautysdk.util.TextureCache;

public final class BeautyController extends BeautyEngine {
   /**
    * Decides whether setupRenderers may add the Venus effect node at all.
    */
   public static final boolean ENABLE_VENUS = BoolConstants.ENABLED;
   final Lock renderLock = new ReentrantLock();
   final Lock venusLock = new ReentrantLock();
   /**
    * Bound to venusLock, so waiting on or signalling this condition requires holding venusLock.
    */
   final Condition venusInitState;
   private Context context;
   private EffectHelloSpi venusEffect;
   private EffectRenderer controller;
   private FrameRenderProcessor frameProcessor;
   private SharedContextHolder sharedContext;
   private FaceLiftState faceLift;
   private ParamStore paramStore;
   /**
    * Receives the ready and loaded flags from the Venus handler through a WeakReference;
    * loadResource skips all work once both are true.
    */
   private final BeautyController.InitStateHolder initState;
   /**
    * processFrame returns at once while this is false, and pause sets it back to false.
    */
   private boolean frameInitialized;
   /**
    * Last softening strength read from the registry store, used as the default when the key is
    * absent; a non-zero value turns on the I420 path and updateFrame.
    */
   private int softeningStrength;
   /**
    * Registered again as the sticker load callback on every loadEffect call; it records the last
    * state reported to it.
    */
   private final BeautyController.FaceParamsHolder stickerLoadCallback;
   private final BeautyController.DirtyFlagListener stickerUnloadCallback;

   /**
    * Builds the stores and holders before setupRenderers, which assembles the render nodes and the
    * EffectRenderer; a cameraId other than 0 leaves out the Venus node.
    */
   public BeautyController(Context context, int cameraId, boolean platform) {
      this.venusInitState = this.venusLock.newCondition();
      this.initState = new BeautyController.InitStateHolder();
      this.frameInitialized = false;
      this.stickerLoadCallback = new BeautyController.FaceParamsHolder();
      this.stickerUnloadCallback = new BeautyController.DirtyFlagListener();
      this.paramStore = new ParamStore();
      this.sharedContext = new SharedContextHolder(context);
      this.frameProcessor = new FrameRenderProcessor();
      this.context = context;
      this.setupRenderers(this.context, cameraId);
   }

   @Override
   public final EffectRenderer getRenderer() {
      return this.controller;
   }

   @Override
   public final FrameStatusListener getStatusListener() {
      // Returns the holder that creates and releases the shared GL pbuffer context.
      return this.sharedContext != null ? this.sharedContext : null;
   }

   @Override
   public final void setMode(int mode) {
      // Folds the value into -100..0: a positive mode is negated first, so 30 becomes -30, and
      // -150 is clamped to -100; supportsFormat and updateFrame read the stored softening_strength
      // back.
      if (mode > 0) {
         mode = -mode;
      }

      SdkRegistry.Holder.INSTANCE.setValue("softening_strength", Math.min(Math.max(mode, -100), 0));
   }

   @Override
   public final void setParam(String param, int value) {
      // A null path is stored as an empty string, next to the whitening strength, for the
      // whitening LUT node to read.
      SdkRegistry.Holder.INSTANCE.setValue("whitening_lut_image_path", param != null ? param : "");
      SdkRegistry.Holder.INSTANCE.setValue("whitening_strength", value);
   }

   @Override
   public final void setParamFloat(String param, int value) {
      // Same pattern as setParam, but for the filter LUT path and strength.
      SdkRegistry.Holder.INSTANCE.setValue("filter_lut_image_path", param != null ? param : "");
      SdkRegistry.Holder.INSTANCE.setValue("filter_strength", value);
   }

   @Override
   public final void loadResource(String characterModel) {
      // Returns early when Venus has already reported ready and loaded, or when no Venus node
      // exists or no context is held.
      if (this.initState.ready && this.initState.loaded || this.venusEffect == null || this.context == null) {
         return;
      }

      EffectHelloSpi venus = this.venusEffect;
      BeautyController.InitStateHolder stateHolder = this.initState;
      // Builds three fixed strings with counting loops and passes them, with the Venus context, to
      // VenusEffectService.authorize before any init step.
      String zeros = "";

      for(int index = 0; index < 32; ++index) {
         zeros = zeros + "0";
      }

      String digits = "";

      for(int index = 0; index < 32; ++index) {
         char digit = (char)('0' + index % 10);
         digits = digits + digit;
      }

      String sequence = "";

      for(int index = 1; index < 9; ++index) {
         sequence = sequence + (char)('0' + index);
      }

      VenusEffectService.authorize(venus.context, zeros, sequence, digits);
      // compareAndSet from 0 to 1 lets only the first call create the thread; any later call just
      // posts message 3 with the state holder to the existing handler.
      if (!venus.initState.compareAndSet(0, 1)) {
         Logger.error("EffectHelloSpi", "[initVenusEngine] initing again " + venus.initState.get());
         Message message = venus.renderHandler.obtainMessage(3);
         message.obj = new WeakReference<>(stateHolder);
         venus.renderHandler.sendMessage(message);
         return;
      }

      Logger.error("EffectHelloSpi", "[initVenusEngine] called");
      // The models path and the data path are both set to the same argument.
      venus.modelsPath = characterModel;
      venus.venusDataPath = characterModel;
      // Venus work runs on its own looper; message 0 carries the state holder in a WeakReference,
      // so the handler does not keep it reachable.
      venus.renderThread = new HandlerThread("Venus_Thread");
      venus.renderThread.start();
      venus.renderHandler = venus.new VenusMessageHandler(venus.renderThread.getLooper());
      Message message = venus.renderHandler.obtainMessage(0);
      message.obj = new WeakReference<>(stateHolder);
      venus.renderHandler.sendMessage(message);
   }

   @Override
   public final void setRotation(int value) {
      // Stores the value under eye_scale_strength as given, with no range check.
      SdkRegistry.Holder.INSTANCE.setValue("eye_scale_strength", value);
   }

   @Override
   public final void setCameraFacing(int value) {
      // Stores the value under face_slim_strength as given, with no range check.
      SdkRegistry.Holder.INSTANCE.setValue("face_slim_strength", value);
   }

   @Override
   public final void setFaceLift(ARControllerConstant.FaceLiftType type, int value, int mode) {
      // Created here when setupRenderers did not create it, for example for a non-zero camera or
      // after pause.
      if (this.faceLift == null) {
         this.faceLift = new FaceLiftState();
         this.faceLift.reset();
      }

      this.faceLift.enabled = true;
      FaceLiftState state = this.faceLift;
      // Type values are 1-based: an intValue of 1 writes levels[0].
      int index = type.intValue();
      int performanceMode;
      // Both blocks lock the same monitor; Java monitors are reentrant, so the nested block does
      // not deadlock.
      synchronized(state.lock) {
         state.levels[index - 1] = value;
         int[] levels = state.levels;
         synchronized(state.lock) {
            if (levels != null && levels.length != 0) {
               // Map every level and remember which ones changed
               for(int position = 0; position < levels.length; ++position) {
                  // applyStrength takes the 1-based position, matching the index written above.
                  int mapped = FaceLiftState.applyStrength(position + 1, levels[position]);
                  // Only a mapped value that differs from the stored target raises pending;
                  // unchanged positions have their flag cleared, so the flags show only this
                  // call's changes.
                  if (state.targets[position] != mapped) {
                     state.targets[position] = mapped;
                     state.flags[position] = true;
                     state.pending = true;
                  } else {
                     state.flags[position] = false;
                  }
               }

               int[] mappedLevels = state.targets;
               int length = mappedLevels.length;
               for(int position = 0; position < length; ++position) {
                  // changed is set once any mapped level is non-zero.
                  if (mappedLevels[position] != 0) {
                     state.changed = true;
                     break;
                  }
               }
            } else {
               // An empty level array clears both changed and pending.
               state.changed = false;
               state.pending = false;
            }
         }

         // Any mode other than 1 is stored as 0.
         performanceMode = mode == 1 ? mode : 0;
      }

      SdkRegistry.Holder.INSTANCE.setValue("performance_mode", performanceMode);
      // Publishes the face lift state object only after its levels and flags are updated.
      SdkRegistry.Holder.INSTANCE.setValue("face_lift", this.faceLift);
   }

   @Override
   public final void loadEffect(String effectPath) {
      // A null path is stored as an empty string.
      if (effectPath == null) {
         effectPath = "";
      }

      SdkRegistry.Holder.INSTANCE.setValue("sticker_resource_path", effectPath);
      // Both sticker callbacks are registered again with every load.
      SdkRegistry.Holder.INSTANCE.setValue("sticker_load_callback", this.stickerLoadCallback);
      SdkRegistry.Holder.INSTANCE.setValue("sticker_unload_callback", this.stickerUnloadCallback);
   }

   @Override
   public final void processFrame(byte[] data, int format, int width, int height, int orientation) {
      // Returns before touching data, so the caller's frame is left unchanged.
      if (!this.frameInitialized) {
         Logger.error("lctest", "FrameProcessor is not init,can not beautify only.");
         return;
      }

      FrameRenderProcessor processor = this.frameProcessor;
      processor.imageFormat = format;
      processor.width = width;
      processor.height = height;
      int displayRotation = 0;

      try {
         // If the display lookup fails, the rotation stays 0 and the error is logged at debug
         // level.
         displayRotation = ((WindowManager)processor.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
      } catch (Exception e) {
         Logger.debug("FrameRenderProcessor", "failed to get default display rotation", e);
      }

      int displayDegrees = 0;
      switch(displayRotation) {
      case 0:
         displayDegrees = 0;
         break;
      case 1:
         displayDegrees = 90;
         break;
      case 2:
         displayDegrees = 180;
         break;
      case 3:
         displayDegrees = 270;
         break;
      default:
         break;
      }

      // Example: orientation 90 with display rotation 1 (90 degrees) gives 180 when enableFilter
      // is set and 0 otherwise; adding 360 keeps the difference non-negative. Any other result
      // leaves skipRotation and rotate270 as an earlier frame set them.
      processor.rotation = processor.enableFilter ? (orientation + displayDegrees) % 360 : (orientation - displayDegrees + 360) % 360;
      // 0/180 keep the frame orientation, 180/270 need the reversed direction
      if (processor.rotation == 0) {
         processor.skipRotation = true;
         processor.rotate270 = false;
      } else if (processor.rotation == 90) {
         processor.skipRotation = false;
         processor.rotate270 = false;
      } else if (processor.rotation == 180) {
         processor.skipRotation = true;
         processor.rotate270 = true;
      } else if (processor.rotation == 270) {
         processor.skipRotation = false;
         processor.rotate270 = true;
      }

      FrameRenderProcessor input = this.frameProcessor;
      // yuv420p holds one full-size luma plane plus two quarter-size chroma planes, so 640x480
      // needs 460800 bytes; the buffer is only reallocated when it is too small.
      int frameSize = input.width * input.height * 3 / 2;
      if (input.yuvFrame == null || input.yuvFrame.length < frameSize) {
         input.yuvFrame = new byte[frameSize];
         Logger.info("FrameRenderProcessor", "init cameraBufData, mCameraRawWidth:" + input.width + "  mCameraRawHeight" + input.height);
      }

      // Convert the incoming frame to yuv420p
      byte[] inputImage;
      if (input.imageFormat == ARControllerConstant.PixelFormat.I420.intValue()) {
         // I420 input is copied as-is, so data must hold at least frameSize bytes.
         System.arraycopy(data, 0, input.yuvFrame, 0, frameSize);
         inputImage = input.yuvFrame;
      } else if (input.imageFormat == ARControllerConstant.PixelFormat.NV21.intValue()) {
         System.arraycopy(data, 0, input.yuvFrame, 0, frameSize);
         // NV21 input is copied, then converted in place in the reused buffer.
         VideoTools.convertNv21ToYuv420p(input.yuvFrame, input.width, input.height);
         inputImage = input.yuvFrame;
      } else if (input.imageFormat != ARControllerConstant.PixelFormat.RGBA.intValue()) {
         // Any other format gives null, which is logged and ends the call below.
         inputImage = null;
      } else {
         // RGBA input is converted from data straight into the yuv buffer, with no copy first.
         VideoTools.convertRgbaTo420p(input.yuvFrame, data, input.width, input.height);
         inputImage = input.yuvFrame;
      }

      if (inputImage == null) {
         Logger.error("ARController", "[onDrawFrame] beautify is not work! inputImage is not in (yuv420p,nv21,rgba).");
         return;
      }

      // A result of -1 from the processor ends the call and leaves data unchanged.
      if (this.frameProcessor.processFrame() == -1) {
         return;
      }

      FrameRenderProcessor output = this.frameProcessor;
      byte[] frame = output.outputFrame;
      byte[] outData;
      if (frame == null) {
         outData = null;
      } else {
         int frameWidth = output.width;
         int frameHeight = output.height;
         // With skipRotation, rotate270 turns the frame upside down in place through
         // upsideDownYv12; without rotate270 the frame is used unrotated.
         if (output.skipRotation) {
            if (output.rotate270) {
               VideoTools.upsideDownYv12(frame, frameWidth, frameHeight);
            }
         } else {
            // Reused only while it matches the output dimensions exactly, so its length is the frame size.
            if (output.previousFrame == null || output.previousFrame.length != frameWidth * frameHeight * 3 / 2) {
               output.previousFrame = new byte[frameWidth * frameHeight * 3 / 2];
            }

            if (output.rotate270) {
               // When rotate270 is set, VideoTools.rotate90 is called, otherwise
               // VideoTools.rotate270; either way the result is written into previousFrame.
               VideoTools.rotate90(output.previousFrame, frame, frameWidth, frameHeight);
            } else {
               VideoTools.rotate270(output.previousFrame, frame, frameWidth, frameHeight);
            }

            frame = output.previousFrame;
            // A quarter turn swaps the dimensions, so a 640x480 frame continues as 480x640 in the
            // conversion below.
            frameWidth = output.height;
            frameHeight = output.width;
         }

         // Convert the processed yuv420p frame back to the caller's format
         if (output.imageFormat == ARControllerConstant.PixelFormat.I420.intValue()) {
            outData = frame;
         } else if (output.imageFormat == ARControllerConstant.PixelFormat.NV21.intValue()) {
            VideoTools.convertYuv420pToNv21(frame, frameWidth, frameHeight);
            outData = frame;
         } else if (output.imageFormat == ARControllerConstant.PixelFormat.RGBA.intValue()) {
            // A new array of four bytes per pixel is allocated for each RGBA frame.
            byte[] rgba = new byte[frameWidth * frameHeight * 4];
            VideoTools.yuv420ToRgba(ByteBuffer.wrap(rgba), frame, frameWidth, frameHeight, 1, 709);
            outData = rgba;
         } else {
            outData = null;
         }
      }

      if (outData != null) {
         // The result overwrites the caller's array from offset 0 for outData.length bytes.
         System.arraycopy(outData, 0, data, 0, outData.length);
         return;
      }

      Logger.error("ARController", "[onDrawFrame] beautify is not work! outData is null.");
   }

   /**
    * Node order sets the texture chain order in render: RenderChain, which gets the list itself,
    * then the whitening LUT, then the filter LUT, and Venus last when it is added. The method runs
    * synchronized on this controller.
    */
   private synchronized void setupRenderers(Context context, int cameraId) {
      SdkRegistry registry = SdkRegistry.Holder.INSTANCE;
      final List renderers = new ArrayList<>();
      renderers.add(new RenderChain(renderers));
      renderers.add(new LorleliaFilterRender(LorleliaFilterRender.lutType.WHITENING));
      renderers.add(new LorleliaFilterRender(LorleliaFilterRender.lutType.FILTER));
      // Venus is added only for camera 0, with ENABLE_VENUS on, a non-null context and no existing
      // node; faceLift is created here too, so setFaceLift finds it.
      if (ENABLE_VENUS && cameraId == 0 && this.venusEffect == null && context != null) {
         if (this.faceLift == null) {
            this.faceLift = new FaceLiftState();
            this.faceLift.reset();
         }

         this.venusEffect = new EffectHelloSpi(context);
         renderers.add(this.venusEffect);
      }

      final FaceArParamHolder paramHolder = new FaceArParamHolder();
      // render and release iterate registry.renderers, while supportsFormat iterates the captured
      // list, which is the same object as published here.
      registry.renderers = renderers;
      // Created only once; an existing controller is kept.
      if (this.controller == null) {
         this.controller = new EffectRenderer() {
            @Override
            public final boolean supportsFormat(ARControllerConstant.PixelFormat format) {
               switch(format) {
               // TEXTURE_2D is supported when any node reports support for the current store
               // contents.
               case TEXTURE_2D:
                  if (!TextureCache.isNullOrEmpty(renderers)) {
                     for (RenderNode node : (List<RenderNode>) renderers) {
                        if (node.supports(SdkRegistry.Holder.INSTANCE.store)) {
                           Logger.debug("render:info", " work true" + node.toString());
                           return true;
                        }
                     }
                  }

                  return false;
               case I420:
                  // Refreshes the cached strength from the store; with values set through setMode,
                  // any non-zero strength is negative.
                  BeautyController.this.softeningStrength = SdkRegistry.Holder.INSTANCE.store.getOrDefault("softening_strength", Integer.valueOf(BeautyController.this.softeningStrength)).intValue();
                  return BeautyController.this.softeningStrength != 0;
               default:
                  return false;
               }
            }

            @Override
            public final int render(byte[] buffer, int textureId, int width, int height, boolean mirror) {
               // Only the buffer and the mirror flag come from the caller; the front flag,
               // timestamp and rotation are reset to defaults on each call.
               FaceArParamHolder holder = paramHolder;
               holder.params.data = buffer;
               holder.params.mirrorOrientation = mirror;
               holder.params.isFront = false;
               holder.params.timestamp = 0L;
               holder.params.rotation = 0;
               BeautyController.this.paramStore.put("ar_render_param", holder.params);
               SdkRegistry.Holder.INSTANCE.setValue("input_texture_id", textureId);
               SdkRegistry registry = SdkRegistry.Holder.INSTANCE;
               ParamStore localStore = BeautyController.this.paramStore;
               ParamStore sharedStore = registry.store;
               // Merges the local entries into the shared store under its write lock; local values
               // overwrite existing keys of the same name.
               sharedStore.lock.writeLock().lock();

               try {
                  if (localStore != null) {
                     sharedStore.values.putAll(localStore.values);
                  }
               } finally {
                  sharedStore.lock.writeLock().unlock();
               }

               int texture = textureId;
               if (!TextureCache.isNullOrEmpty(registry.renderers)) {
                  for (RenderNode node : registry.renderers) {
                     // Every node is prepared with the frame size before any node renders.
                     node.prepare(registry.store, width, height);
                  }

                  // Each renderer takes the previous output texture as its input
                  for (RenderNode node : registry.renderers) {
                     texture = node.render(registry.store, texture, width, height);
                  }

                  // A texture is cached only when the chain returned one other than the input id.
                  if (texture != textureId) {
                     TextureCache.cacheTexture(width, height, texture);
                  }

                  ParamStore store = registry.store;
                  store.lock.writeLock().lock();

                  try {
                     // Removes each key listed in keyList from the store and then empties the
                     // list; this cleanup is skipped when there are no renderers.
                     for (String key : store.keyList) {
                        store.remove(key);
                     }

                     store.keyList.clear();
                  } finally {
                     store.lock.writeLock().unlock();
                  }
               }

               // With no renderers, the input texture id is returned unchanged.
               return texture;
            }

            @Override
            public final void updateFrame(byte[] data, int width, int height) {
               // Softening is applied in place to data only when the refreshed strength is
               // non-zero.
               BeautyController.this.softeningStrength = SdkRegistry.Holder.INSTANCE.store.getOrDefault("softening_strength", Integer.valueOf(BeautyController.this.softeningStrength)).intValue();
               if (BeautyController.this.softeningStrength != 0) {
                  VideoTools.touchimageWithStrength(data, width, height, 2, BeautyController.this.softeningStrength);
               }

            }

            @Override
            public final void release() {
               SdkRegistry registry = SdkRegistry.Holder.INSTANCE;
               // Each node is released through ReleaseNodeVisitor, then all cached textures are
               // freed, and finally the parameters are reset so the last buffer is no longer
               // referenced.
               TextureCache.visitAll(registry.renderers, new ReleaseNodeVisitor(registry));
               TextureCache.releaseAll();
               FaceArParamHolder holder = paramHolder;
               holder.params.data = null;
               holder.params.mirrorOrientation = false;
               holder.params.isFront = false;
               holder.params.timestamp = 0L;
               holder.params.rotation = 0;
            }
         };
      }

   }

   @Override
   public final void pause() {
      // resets the face lift first; the resume call then releases the frame processor and the
      // EffectRenderer before each node clears its render state.
      if (this.faceLift != null) {
         this.faceLift.reset();
      }

      this.resume();
      final SdkRegistry registry = SdkRegistry.Holder.INSTANCE;
      TextureCache.visitAll(registry.renderers, new TextureCache.NodeVisitor<RenderNode>() {
         @Override
         public final void visit(RenderNode node) {
            node.clearRenderState(registry.store);
         }
      });
      ParamStore store = registry.store;
      store.lock.writeLock().lock();

      try {
         // Clears every stored value, including published settings and ar_render_param, so
         // settings must be set again afterwards.
         store.values.clear();
      } finally {
         store.lock.writeLock().unlock();
      }

      // Drops the references, so getRenderer returns null after pause.
      this.frameInitialized = false;
      this.frameProcessor = null;
      this.venusEffect = null;
      this.controller = null;
      this.faceLift = null;
   }

   @Override
   public final void resume() {
      if (this.faceLift != null) {
         // Marks the face lift state as pending again.
         this.faceLift.pending = true;
      }

      // The frame processor is released only when it was initialized.
      if (this.frameInitialized) {
         this.frameProcessor.release();
      }

      if (this.controller != null) {
         this.controller.release();
      }

   }

   /**
    * Used as the sticker unload callback; it only records that it ran and never resets the flag.
    */
   static final class DirtyFlagListener implements EffectAction {
      private boolean dirty;

      private DirtyFlagListener() {
         this.dirty = false;
      }

      @Override
      public final void run() {
         this.dirty = true;
      }
   }

   /**
    * Holds the last enabled flag and value reported to it; value stays -1 until the first
    * callback.
    */
   static final class FaceParamsHolder implements EffectIntListener {
      private boolean enabled;
      private int value;

      private FaceParamsHolder() {
         this.enabled = false;
         this.value = -1;
      }

      @Override
      public final void onStateChanged(boolean enabled, int value) {
         this.enabled = enabled;
         this.value = value;
      }
   }

   /**
    * loadResource reads these flags to skip starting Venus again.
    */
   static final class InitStateHolder implements EffectFlagListener {
      boolean ready;
      boolean loaded;

      private InitStateHolder() {
         this.ready = false;
         this.loaded = false;
      }

      @Override
      public final void onFlagsChanged(boolean ready, boolean loaded) {
         this.ready = ready;
         this.loaded = loaded;
      }
   }

   /**
    * Holds at most one shared pbuffer context handle; 0 means none.
    */
   static final class SharedContextHolder implements FrameStatusListener {
      private long lastContextHandle;
      private Context appContext;

      public SharedContextHolder(Context context) {
         this.lastContextHandle = 0L;
         this.appContext = null;
         // A null context leaves appContext null, and isSupported would then fail inside its try
         // block and return false.
         if (this.appContext == null && context != null) {
            this.appContext = context;
         }

      }

      @Override
      public final boolean isSupported(int width, int height) {
         Logger.debug("ARController", "initSharedContext width = " + width + ", height = " + height);

         // Any Throwable, such as one from a null appContext, is printed and reported as false.
         try {
            // 196608 is GLES 3.0, 12288 is EGL_SUCCESS
            ContextManager.config(Build.VERSION.SDK_INT <= 20, ((ActivityManager)this.appContext.getSystemService(Context.ACTIVITY_SERVICE)).getDeviceConfigurationInfo().reqGlEsVersion >= 196608);
            // The first config argument is true on API 20 and below, the second when the device
            // declares GLES 3.0 or higher.
            this.lastContextHandle = ContextManager.createSharedPbufferContext(width, height);
            if (this.lastContextHandle != 0L && ContextManager.makeCurrent(this.lastContextHandle) == 12288) {
               Logger.debug("ARController", "[initSharedContext] created");
               return true;
            }

            // On failure, Venus is disabled through the service and any non-zero handle is
            // released.
            VenusEffectService.disableVenus();
            this.release();
         } catch (Throwable e) {
            e.printStackTrace();
         }

         return false;
      }

      @Override
      public final boolean isReady() {
         // On API 21 and above the result is returned directly; below that, an
         // UnsatisfiedLinkError from the first call leads to one more call, whose error is not
         // caught.
         if (Build.VERSION.SDK_INT >= 21) {
            return ContextManager.isGLES30Enabled();
         } else {
            boolean enabled;
            try {
               enabled = ContextManager.isGLES30Enabled();
            } catch (UnsatisfiedLinkError e) {
               enabled = ContextManager.isGLES30Enabled();
            }

            return enabled;
         }
      }

      @Override
      public final void release() {
         // Zeroing the handle makes further release calls do nothing.
         if (this.lastContextHandle != 0L) {
            ContextManager.releaseSharedContext(this.lastContextHandle);
            this.lastContextHandle = 0L;
         }

      }
   }
}
