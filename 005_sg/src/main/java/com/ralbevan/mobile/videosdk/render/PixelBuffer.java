/*
 * Manages one OpenGL ES 3 pixel pack buffer sized for RGBA rows of a given width and height. init
 * allocates the buffer, bind binds it and issues a read of RGBA pixels through PixelBufferUtil,
 * and readPixels copies the buffer's contents into a byte array. The copy is done either by
 * mapping the buffer from Java or by a native helper. The choice is made once per process from
 * timing trials kept in static fields, which every instance shares. release deletes the buffer,
 * and finalize calls it as well.
 */
package com.ralbevan.mobile.videosdk.render;

import android.annotation.TargetApi;
import android.opengl.GLES30;
import android.os.SystemClock;

import com.ralbevan.mobile.util.Logger;
import com.ralbevan.mobile.util.PixelBufferUtil;

import java.nio.ByteBuffer;

@TargetApi(18)
public class PixelBuffer {
    private static final String TAG = "PixelBuffer";
    
    /**
     * Bytes per RGBA pixel, used both for row sizing and to turn the stride back into a pixel
     * width.
     */
    private static final int mPixelStride = 4;
    private static final int COPY_BY_UNSPECIFIED = -1;
    private static final int COPY_BY_JAVA_METHOD = 0;
    private static final int COPY_BY_NATIVE_METHOD = 1;
    private static final int COPY_METHOD_NUMS = 2;
    private static final int DEFAULT_TRY_TIMES = 10;
	private static boolean sIsNativeLoaded = false;
	
	static {
		// Decided once at class load; if the native library is absent, only the Java copy is ever
		// used.
		sIsNativeLoaded = PixelBufferUtil.loadGLESv3();
	}
	
    private boolean mIsInited = false;
    private boolean mIsBinded = false;
    private int mWidth, mHeight;
    private int mPboid;
    private int mPboSize;
    private int mRowStride;
    
    private static int sChooseCopyMethod = COPY_BY_UNSPECIFIED;
    private static boolean[] sMethodsHasTried = new boolean[COPY_METHOD_NUMS];
    private static int[] sMethodTryTimes = new int[COPY_METHOD_NUMS];
    private static long[] sMethodTotalCostTimes = new long[COPY_METHOD_NUMS];
	
    /**
     * Rejects a null or too-short array. While undecided, each call runs one trial of the first
     * method that has fewer than 10 tries. Calls 1–10 therefore use the Java copy and calls 11–20
     * the native copy. The 21st call compares the two and fixes the choice for all later calls.
     */
    private boolean copyPixel(byte[] out) {
    	if (out == null
    			|| out.length < mPboSize) {
    		return false;
    	}
    	
    	if (COPY_BY_UNSPECIFIED == sChooseCopyMethod) {
    		if (!sIsNativeLoaded) {
    			sChooseCopyMethod = COPY_BY_JAVA_METHOD;
    		} else {
    			
    			boolean ret = false;
	    		for (int i = 0; i < COPY_METHOD_NUMS; ++i) {
	    			if (!sMethodsHasTried[i]) {
	    				long startTime = SystemClock.elapsedRealtime();
	    				ret = copyByMethod(out, i);
	    				// Overwrites rather than adds, so the comparison below uses each method's
	    				// latest trial time; on a tie the native method wins.
	    				sMethodTotalCostTimes[i] = SystemClock.elapsedRealtime() - startTime;
	    				if (++sMethodTryTimes[i] >= DEFAULT_TRY_TIMES) {
	    					sMethodsHasTried[i] = true;
	    				}
	    				return ret;
	    			}
	    		}
	    		
	    		if (sMethodTotalCostTimes[COPY_BY_JAVA_METHOD] < sMethodTotalCostTimes[COPY_BY_NATIVE_METHOD]) {
	    			sChooseCopyMethod = COPY_BY_JAVA_METHOD;
	    		} else {
	    			sChooseCopyMethod = COPY_BY_NATIVE_METHOD;
	    		}
    		}
    	}
    	
    	return copyByMethod(out, sChooseCopyMethod);
    }
    
    /**
     * Binds the buffer for the duration of the copy. It always unmaps and leaves the pixel pack
     * binding at 0, whichever branch ran.
     */
    private boolean copyByMethod(byte[] out, int method) {
    	boolean ret = false;
		ByteBuffer buf;
		GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, mPboid);
		if (method == COPY_BY_JAVA_METHOD) {
			buf = (ByteBuffer) GLES30.glMapBufferRange(GLES30.GL_PIXEL_PACK_BUFFER, 0, mPboSize, GLES30.GL_MAP_READ_BIT);
			if (buf != null) {
				ret = true;
				buf.get(out);
				buf.clear();
			}
		} else if (method == COPY_BY_NATIVE_METHOD) {
			ret = PixelBufferUtil.copyPixels(out, mPboSize);
		} else {
			Logger.warn(TAG, "[copyByMethod] invalid method: " + method);
		}
		
		GLES30.glUnmapBuffer(GLES30.GL_PIXEL_PACK_BUFFER);
		GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);
		return ret;
    }
    
    /**
     * glGetError reports one stored error per call; any error other than GL_NO_ERROR becomes a
     * RuntimeException with the code in hex.
     */
    public static void checkGlError(String op) {
        int error = GLES30.glGetError();
        if (error == GLES30.GL_NO_ERROR)
            return;
        throw new RuntimeException("GL Operation '" + op + "' caused error " + Integer.toHexString(error) + "!");
    }
	
	public void init(int width, int height) {
		if (mIsInited) {
			Logger.info(TAG, "already inited");
			return;
		}
		
        try {
            // Drains any earlier error so that the checks below report only errors raised by these
            // calls; a failure here is logged, not fatal.
            checkGlError("clear");
        } catch (RuntimeException error) {
            error.printStackTrace();
			Logger.warnWithThrowable(TAG, "clear failed", error);
        }
        
        int[] pboId = new int[1];
        try {
			mWidth = width;
			mHeight = height;
			
			// RowStride: 4*sizeof(char)*width
			// 字节对齐：x = (x+3)&~3
			mRowStride = (mPixelStride*mWidth+3) & (~3);
			mPboSize = mRowStride * mHeight;
			Logger.info(TAG, "width: " + mWidth + ", height: " + mHeight + ", RowStride: " + mRowStride);
			
			GLES30.glGenBuffers(1, pboId, 0);
			checkGlError("glGenBuffers");
			GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pboId[0]); 
			checkGlError("glBindBuffer");
			GLES30.glBufferData(GLES30.GL_PIXEL_PACK_BUFFER, mPboSize, null, GLES30.GL_DYNAMIC_READ);
			checkGlError("glBufferData");
			GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);
			checkGlError("glBindBuffer");
			mPboid = pboId[0];
			
			mIsInited = true;
			Logger.info(TAG, "create pbo. id: " + mPboid + ", size: " + mPboSize);
		} catch (RuntimeException error) {
			error.printStackTrace();
			Logger.warnWithThrowable(TAG, "init occurred: ", error);
			if (pboId[0] != 0) {
				GLES30.glDeleteBuffers(1, pboId, 0);
			}
		}
	}
	
	/**
	 * The flag is cleared before deletion, so a second call, including the one from finalize, does
	 * nothing.
	 */
	public void release() {
		Logger.info(TAG, "=== release ===");
		if (mIsInited) {
			mIsInited = false;
			if (mPboid != 0) {
				int[] pboid = new int[1];
				pboid[0] = mPboid;
				GLES30.glDeleteBuffers(1, pboid, 0);
			}
		}
	}
	
    @Override
    public void finalize()
    		throws Throwable {
    	try {
    		release();
    	} finally {
    		super.finalize();
    	}
    }
    
    public boolean isInitialized() {
    	return mIsInited;
    }

	public int getWidth() {
		return mWidth;
	}
	
	public int getHeight() {
		return mHeight;
	}

	/**
	 * 行跨度
	 */
	public int getRowStride() {
		return mRowStride;
	}
	
	/**
	 * Only one bind is allowed until unbind. The width passed to the read is mRowStride/4, which
	 * is the stored width.
	 */
	public boolean bind() {
		if (!mIsInited) {
			Logger.warn(TAG, "not init");
			return false;
		}
		
		if (mIsBinded) {
			Logger.warn(TAG, "already binded. can not bind again");
			return false;
		}
		
		GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, mPboid);
		PixelBufferUtil.readPixels(0, 0, mRowStride/mPixelStride, mHeight, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE);
		mIsBinded = true;
		return true;
	}
	
	/**
	 * Only restores the pixel pack binding to 0; the buffer contents stay readable through
	 * readPixels.
	 */
	public boolean unbind() {
		if (!mIsInited
				|| !mIsBinded) {
			Logger.warn(TAG, "invalid status");
			return false;
		}
		
		GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);
		mIsBinded = false;
		return true;
	}
	
	public boolean readPixels(byte[] out) {
		return copyPixel(out);
	}
}
