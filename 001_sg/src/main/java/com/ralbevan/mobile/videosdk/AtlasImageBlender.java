/*
 * Builds one YUV420p image from several frames stored back to back in a RenderData atlas buffer.
 * Each frame is placed on a canvas three cells wide and three high, where a cell is the largest
 * render rectangle. An optional RGBA background is converted and stretched to the canvas first.
 * Each frame is then scaled to fill its cell, center-cropped if its aspect differs, and mirrored
 * if its uid matches mUidToMirror. It is copied in with blendSubImage at its render position. The
 * result is halved while both sides exceed 1024. getData, getWidth and getHeight only hold results
 * after blend returns true.
 */
package com.ralbevan.mobile.videosdk;

import sg.lorlelia.beautysdk.jni.VideoTools;

class AtlasImageBlender {
    /**
     * Downscaling happens only while both sides exceed these limits, so a 2000×800 canvas is kept
     * as is.
     */
    private static final int MAX_OUTPUT_WIDTH        = 1024;
    private static final int MAX_OUTPUT_HEIGHT       = 1024;
    /**
     * The canvas is this many cells across and down, so its size is three times the largest cell.
     */
    private static final int DEFAULT_GRID_NUM        = 3;
    private static final byte DEFAULT_YPLANE_VALUE    = 20;
    private static final byte DEFAULT_UVPLANE_VALUE = (byte) 120;
    /**
     * Format tags for blendSubImage: YUV420P stores the U plane before V, and YV12 stores V before
     * U.
     */
    private static final int YV12    = 1;
    private static final int YUV420P = 2;
    private int              mWidth;
    private int              mHeight;
    private byte[]           mImageData        = null;
    private RenderData       renderDataToShow = null;
    private YYVideo.BackgroundData         mBackgroundData=null;
    public byte[] getData() {
        return mImageData;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public AtlasImageBlender(RenderData renderData, YYVideo.BackgroundData backgroundData ) {
        renderDataToShow = renderData;
        mBackgroundData=backgroundData;
    }

    /**
     * Returns false and leaves the previous output untouched if the render data or atlas is
     * missing, or the frame count is not positive.
     */
    public boolean blend() {
        if (renderDataToShow == null) {
            return false;
        }
        if (renderDataToShow.imageAtlasData == null) {
            return false;
        }
        if (renderDataToShow.mRenderFrameNum <= 0) {
            return false;
        }
        //find the largest grid size and the topmost grid
        int maxGridWidth, maxGridHeigth;
        maxGridWidth = maxGridHeigth = 0;
        int preGridTop =Integer.MAX_VALUE;
        for (int i = 0; i < renderDataToShow.mRenderFrameNum; ++i) {
            // Sizes are rounded down to even because the chroma planes are half size; left 10 and
            // right 371 give a width of 360.
            int w = (renderDataToShow.mRenderRightArray[i] - renderDataToShow.mRenderLeftArray[i]) / 2 * 2;
            int h = (renderDataToShow.mRenderBottomArray[i] - renderDataToShow.mRenderTopArray[i]) / 2 * 2;
            if (w > maxGridWidth) {
                maxGridWidth = w;
            }
            if (h > maxGridHeigth) {
                maxGridHeigth = h;
            }
            if(preGridTop>renderDataToShow.mRenderTopArray[i])
            {
                // Tops are shifted by this minimum so the highest cell starts at canvas row 0;
                // lefts are not shifted.
                preGridTop=renderDataToShow.mRenderTopArray[i];
            }
        }
        //grid scale
        mWidth = maxGridWidth * DEFAULT_GRID_NUM;
        // A largest cell of 360×640 gives a 1080×1920 canvas with a buffer of 1080*1920*3/2 =
        // 3,110,400 bytes.
        mHeight = maxGridHeigth * DEFAULT_GRID_NUM;
        mImageData = new byte[mWidth * mHeight * 3 / 2];

        // Draw background first
        if(mBackgroundData!=null &&mBackgroundData.rgbaBuf!=null)
        {
            int bgWidth= mBackgroundData.width;
            int bgHeight=mBackgroundData.height;
            byte[] bgData=new byte[bgWidth*bgHeight*3/2];

            // convert RGBA to YUV420p
            VideoTools.convertRgbaTo420p(bgData, mBackgroundData.rgbaBuf, bgWidth, bgHeight, true,
                    709);
            // scale to full screen
            if(bgWidth!=mWidth||bgHeight!=mHeight)
            {
                byte[] src = bgData;
                bgData = new byte[mWidth*mHeight*3/2];
                VideoTools.scaleYuv420p(bgData, mWidth, mHeight, src, bgWidth, bgHeight);
            }

            blendSubImage(mImageData,0,0,mWidth,mHeight,YUV420P,
                    bgData,0,0,mWidth,mHeight,YUV420P,
                    mWidth,mHeight);
        }

        // Each frame takes w*h*3/2 bytes. The buffer position is set explicitly before each read,
        // so any earlier position does not matter.
        int readPos = 0;
        for (int i = 0; i < renderDataToShow.mRenderFrameNum; ++i) {
            int w = renderDataToShow.mRenderWidthArray[i];
            int h = renderDataToShow.mRenderHeightArray[i];
            byte[] data = new byte[w * h * 3 / 2];
            renderDataToShow.imageAtlasData.position(readPos);
            renderDataToShow.imageAtlasData.get(data);
            readPos += data.length;
            // Cross-multiplying tests for equal aspect without floats: 180×320 in a 360×640 cell
            // gives 180*640 = 320*360, so the frame is scaled directly.
            if (w * maxGridHeigth == h * maxGridWidth) {
                byte[] dest;
                if (w != maxGridWidth || h != maxGridHeigth) {
                    dest = new byte[maxGridWidth * maxGridHeigth * 3 / 2];
                    VideoTools.scaleYuv420p(dest, maxGridWidth, maxGridHeigth, data, w,
                            h);
                } else {
                    dest = data;
                }

                // Mirroring runs on the already scaled buffer, so it uses the cell dimensions.
                if (renderDataToShow.mUidToMirror == renderDataToShow.mBlendUids[i]) {
                    VideoTools.convertMirroredImageYv12(dest, maxGridWidth, maxGridHeigth);
                }

                blendSubImage(mImageData,
                        renderDataToShow.mRenderLeftArray[i] - 0,
                        renderDataToShow.mRenderTopArray[i] - preGridTop,
                        mWidth,
                        mHeight,
                        YUV420P,
                        dest, 0, 0,
                        maxGridWidth, maxGridHeigth, YUV420P,
                        maxGridWidth, maxGridHeigth);
            } else {
                // The larger ratio is chosen so the scaled image covers the cell in both
                // directions, then the center is cropped. For example, a 480×640 frame in a
                // 360×640 cell has ratios 0.75 and 1.0. The else branch keeps 480×640 and sets x =
                // 60, so columns 60 to 419 are copied.
                float widthRatio = maxGridWidth * 1.f / w;
                float heightRatio = maxGridHeigth * 1.f / h;
                int scaleWidth = 0;
                int scaleHeight = 0;
                int x = 0;
                int y = 0;
                if (widthRatio > heightRatio) {
                    scaleWidth = maxGridWidth;
                    scaleHeight = (int) (h * widthRatio + 0.5);
                    // The scaled size is rounded to even so the chroma planes line up.
                    scaleHeight = (scaleHeight / 2) * 2;
                    x = 0;
                    y = (scaleHeight - maxGridHeigth) / 2;
                } else {
                    scaleWidth = (int) (w * heightRatio + 0.5);
                    scaleWidth = (scaleWidth / 2) * 2;
                    scaleHeight = maxGridHeigth;
                    y = 0;
                    x = (scaleWidth - maxGridWidth) / 2;
                }
                byte[] scaleData = new byte[scaleWidth * scaleHeight * 3 / 2];
                VideoTools.scaleYuv420p(scaleData, scaleWidth, scaleHeight, data, w, h);
                if (renderDataToShow.mUidToMirror == renderDataToShow.mBlendUids[i]) {
                    VideoTools.convertMirroredImageYv12(scaleData, scaleWidth, scaleHeight);
                }
                blendSubImage(mImageData,renderDataToShow.mRenderLeftArray[i]-0,
                        renderDataToShow.mRenderTopArray[i]-preGridTop,
                        mWidth,mHeight, YUV420P,
                        scaleData,x,y,scaleWidth,scaleHeight,
                        YUV420P,maxGridWidth,maxGridHeigth);
            }
        }

        // Each pass halves both sides and keeps them even. A 1080×1920 canvas becomes 540×960
        // after one pass, because the loop stops once either side is 1024 or less.
        if (mWidth > MAX_OUTPUT_WIDTH && mHeight > MAX_OUTPUT_HEIGHT) {
            int scaleWidth = mWidth;
            int scaleHeight = mHeight;
            do {
                scaleWidth = (scaleWidth / 4) * 2;
                scaleHeight = (scaleHeight / 4) * 2;
            } while (scaleWidth > MAX_OUTPUT_WIDTH && scaleHeight > MAX_OUTPUT_HEIGHT);
            byte[] src = mImageData;
            mImageData = new byte[scaleWidth * scaleHeight * 3 / 2];
            VideoTools
                    .scaleYuv420p(mImageData, scaleWidth, scaleHeight, src, mWidth, mHeight);
            mWidth = scaleWidth;
            mHeight = scaleHeight;
        }
        return true;
    }

    /**
     * Copies a width×height rectangle from src at (srcX, srcY) into dest at (destX, destY). Both
     * buffers are planar, with a full Y plane followed by two quarter-size chroma planes. The
     * format flags choose the U and V order, so copying between YV12 and YUV420P swaps the planes.
     * There is no bounds check, so a rectangle that overruns either buffer makes System.arraycopy
     * throw.
     */
    private void blendSubImage(byte[] dest, int destX, int destY, int destWidth, int destHeight,
                               int destFormat,
                               byte[] src, int srcX, int srcY, int srcWidth, int srcHeight,
                               int srcFormat, int width, int height) {
        // copy Y
        int pSrc = 0, pDest = 0;
        // With srcX 60, srcY 0 and srcWidth 480, Y copying starts at byte 60.
        pSrc = srcY * srcWidth + srcX;
        pDest = destWidth * destY + destX;
        for (int i = 0; i < height; ++i) {
            System.arraycopy(src, pSrc, dest, pDest, width);
            pSrc += srcWidth;
            pDest += destWidth;
        }

        //copy U,V
        pSrc = 0;
        pDest = 0;
        int pSrcV = 0;
        int pDestV = 0;
        if (srcFormat == YUV420P) {
            // srcY*srcWidth/4 equals (srcY/2)*(srcWidth/2), the chroma row offset, when srcY and
            // srcWidth are even.
            pSrc = srcWidth * srcHeight + srcY * srcWidth / 4 + srcX / 2;
            pSrcV = srcWidth * srcHeight * 5 / 4 + srcY * srcWidth / 4 + srcX / 2;
        } else if (srcFormat == YV12) {
            pSrc = srcWidth * srcHeight * 5 / 4 + srcY * srcWidth / 4 + srcX / 2;
            pSrcV = srcWidth * srcHeight + srcY * srcWidth / 4 + srcX / 2;
        }
        if (destFormat == YUV420P) {
            pDest = destWidth * destHeight + destWidth * destY / 4 + destX / 2;
            pDestV = destWidth * destHeight * 5 / 4 + destWidth * destY / 4 + destX / 2;
        } else if (destFormat == YV12) {
            pDest = destWidth * destHeight * 5 / 4 + destWidth * destY / 4 + destX / 2;
            pDestV = destWidth * destHeight + destWidth * destY / 4 + destX / 2;
        }
        // The chroma planes have half the rows and half the columns, so each row copies width/2
        // bytes and steps by half the plane width.
        for (int i = 0; i < height / 2; ++i) {
            System.arraycopy(src, pSrc, dest, pDest, width / 2);
            System.arraycopy(src, pSrcV, dest, pDestV, width / 2);
            pSrc += srcWidth / 2;
            pSrcV += srcWidth / 2;
            pDest += destWidth / 2;
            pDestV += destWidth / 2;
        }
    }

}
