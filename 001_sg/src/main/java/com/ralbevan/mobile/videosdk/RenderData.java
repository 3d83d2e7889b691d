/*
 * Mutable per-frame render description: a YUV buffer with its size, range and mirror flags, plus
 * parallel nine-slot arrays in which the same index holds the uid, size, rectangle, color matrix,
 * range and mode of one entry. toString and yuvBufferSize read only slot 0 of the arrays, so
 * callers place the main picture there.
 */
package com.ralbevan.mobile.videosdk;

import java.nio.ByteBuffer;

class RenderData {
    ByteBuffer imageYuvData = null;
    boolean preview = false;
    //default false
    boolean rendered = false;
    //default false
    boolean isBt709 = false;
    /**
     * Unlike the other flags, this one starts true.
     */
    boolean isFullRange = true;
    //Yuv resolution
    int width = 0;
    int height = 0;
    int encWidthForShow = 0;

    int encHeightForShow = 0;

    boolean mNeedMirrored = false;

    boolean mMirrorSwitched = false;

    ByteBuffer imageAtlasData = null;
    public boolean isFrontCamera;

    @Override
    public String toString() {
        // Only index 0 of each array is printed; the rectangle is shown as left, top, right,
        // bottom.
        return "RenderData{" +
                ", preview=" + preview +
                ", rendered=" + rendered +
                ", mRenderFrameNum=" + mRenderFrameNum +
                ", mUidToMirror=" + mUidToMirror +
                ", mRenderWidthBase=" + mRenderWidthBase +
                ", mRenderHeightBase=" + mRenderHeightBase +
                ", mBlendUids=" + mBlendUids[0] +
                ", mRenderWidthArray=" + mRenderWidthArray[0] +
                ", mRenderHeightArray=" + mRenderHeightArray[0] +
                ", mRenderLeftArray=" + '(' +  mRenderLeftArray[0] + ',' + mRenderTopArray[0] + ',' + mRenderRightArray[0] + ',' + mRenderBottomArray[0] +
                ", mRenderModeArrayAtlas=" + mRenderModeArrayAtlas[0]+
                '}';
    }

    int mRenderFrameNum = 0;
    long mUidToMirror = 0;
    //Default width height
    int mRenderWidthBase = 0;
    int mRenderHeightBase = 0;
    /**
     * Every array has nine entries, so valid slot indexes run from 0 to 8; any higher index throws
     * ArrayIndexOutOfBoundsException.
     */
    long[] mBlendUids = new long[9];
    int[] mRenderWidthArray = new int[9];
    int[] mRenderHeightArray = new int[9];
    int[] mRenderLeftArray = new int[9];
    int[] mRenderRightArray = new int[9];
    int[] mRenderTopArray = new int[9];
    int[] mRenderBottomArray = new int[9];
    int[] mColorMatrixArray = new int[9];
    int[] mIsFullRangeArray = new int[9];
    int[] mRenderModeArrayAtlas = new int[9];
    //Current Video Size
    public int yuvBufferSize() {
        // A YUV 4:2:0 frame is one full-size luma plane plus two quarter-size chroma planes, so
        // 640x480 in slot 0 gives 640*480*3/2 = 460800 bytes.
        int yuvSize = mRenderWidthArray[0] * mRenderHeightArray[0] * 3 / 2;
        return yuvSize;
    }
}
