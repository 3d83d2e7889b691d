/*
 * Holds one constant, the MediaCodec color formats, all YUV 4:2:0 in planar or semi-planar
 * layouts, kept in a read-only set.
 */
package com.ralbevan.mobile.codec;

import android.media.MediaCodecInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Encoder input color formats the engine can convert its YUV420p frames into.
 */
final class ColorConversion {
    /**
     * Wrapped unmodifiable, so any add or remove through this reference throws
     * UnsupportedOperationException; lookups use the boxed int constants.
     */
    static final Set<Integer> SUPPORTED_COLOR_FORMATS = Collections.unmodifiableSet(new HashSet<Integer>(Arrays.asList(
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar,
            MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar)));

    private ColorConversion() {
    }
}
