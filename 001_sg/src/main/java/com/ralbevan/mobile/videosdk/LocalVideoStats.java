/*
 * Immutable snapshot of eight integer statistics for locally sent video: the constructor stores
 * each value once, the getters return them unchanged, and toString prints all eight in a single
 * line.
 */
package com.ralbevan.mobile.videosdk;

public final class LocalVideoStats {

    /**
     * Final and package-private, so code in this package can read them directly without the
     * getters; nothing checks the values, so zero or negative inputs are kept exactly as passed.
     */
    final int mSentBitrate, mSentFrameRate, mEncoderOutputFrameRate, mEncodedBitrate,
            mEncodedFrameWidth, mEncodedFrameHeight, mTxPacketLossRate, mCaptureFrameRate;

    /**
     * Arguments map one-to-one, in order, onto the fields; tx_packet_lost is stored as
     * mTxPacketLossRate.
     */
    public LocalVideoStats(int sent_bitrate, int sent_frame_rate, int encoder_output_frame_rate, int encoded_bitrate,
                           int encoded_frame_width, int encoded_frame_height, int tx_packet_lost, int capture_frame_rate) {
        this.mSentBitrate = sent_bitrate;
        this.mSentFrameRate = sent_frame_rate;
        this.mEncoderOutputFrameRate = encoder_output_frame_rate;
        this.mEncodedBitrate = encoded_bitrate;
        this.mEncodedFrameWidth = encoded_frame_width;
        this.mEncodedFrameHeight = encoded_frame_height;
        this.mTxPacketLossRate = tx_packet_lost;
        this.mCaptureFrameRate = capture_frame_rate;
    }

    public final int getSentBitrate() {
        return this.mSentBitrate;
    }

    public final int getSentFrameRate() {
        return this.mSentFrameRate;
    }

    public final int getEncoderOutputFrameRate() {
        return this.mEncoderOutputFrameRate;
    }

    public final int getEncodedBitrate() {
        return this.mEncodedBitrate;
    }

    public final int getEncodedFrameWidth() {
        return this.mEncodedFrameWidth;
    }

    public final int getEncodedFrameHeight() {
        return this.mEncodedFrameHeight;
    }

    public final int getTxPacketLossRate() {
        return this.mTxPacketLossRate;
    }

    public final int getCaptureFrameRate() {
        return this.mCaptureFrameRate;
    }

    @Override
    public final String toString() {
        // Pairs are joined by commas with no spaces, for example
        // LocalVideoStats{mSentBitrate=500,mSentFrameRate=15,...,mCaptureFrameRate=30}.
        return "LocalVideoStats{" +
                "mSentBitrate=" + this.mSentBitrate +
                "," + "mSentFrameRate=" + this.mSentFrameRate +
                "," + "mEncoderOutputFrameRate=" + this.mEncoderOutputFrameRate +
                "," + "mEncodedBitrate=" + this.mEncodedBitrate +
                "," + "mEncodedFrameWidth=" + this.mEncodedFrameWidth +
                "," + "mEncodedFrameHeight=" + this.mEncodedFrameHeight +
                "," + "mTxPacketLossRate=" + this.mTxPacketLossRate +
                "," + "mCaptureFrameRate=" + this.mCaptureFrameRate +
                "}";
    }
}
