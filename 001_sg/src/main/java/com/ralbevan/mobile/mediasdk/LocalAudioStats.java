/*
 * Immutable pair of the sent audio bitrate and the transmit packet loss rate, read through getters
 * and printed by toString.
 */
package com.ralbevan.mobile.mediasdk;

public final class LocalAudioStats {
    final int mSentBitrate;
    final int mTxPacketLossRate;

    /**
     * Both values are stored unchanged; their units and scale are whatever the caller supplies.
     */
    public LocalAudioStats(int sentBitrate, int txPacketLossRate) {
        this.mSentBitrate = sentBitrate;
        this.mTxPacketLossRate = txPacketLossRate;
    }

    public final int getSentBitrate() {
        return mSentBitrate;
    }

    public final int getTxPacketLossRate() {
        return mTxPacketLossRate;
    }

    @Override
    public final String toString() {
        return "LocalAudioStats{" +
                "mSentBitrate=" + mSentBitrate + "," +
                "mTxPacketLossRate=" + mTxPacketLossRate +
                "}";
    }
}
