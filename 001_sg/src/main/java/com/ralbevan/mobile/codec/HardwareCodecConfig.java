/*
 * Decides at construction which hardware video encoders and decoders (avc and hevc) to use, then
 * probes the platform codec list for a concrete codec for each. The constructor merges per-model
 * profiles, versioned SDK config words and CPU checks into the bit sets encoderCfg, decoderCfg,
 * hwDecodeCfg and localPlayCfg. initDecoderConfig must run after hwCodecCfg is set because it
 * reads it, and createEncoders and createDecoders must run last because they read the final bits.
 * Each failed probe clears its bit, so once probing has run, bits 1 and 4 match the entries in the
 * encoders and decoders arrays.
 */
package com.ralbevan.mobile.codec;

import android.annotation.TargetApi;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import com.ralbevan.mobile.util.CPUFeatures;
import com.ralbevan.mobile.util.SdkEnvironment;
import com.ralbevan.mobile.util.Logger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public final class HardwareCodecConfig {
    /**
     * True on API 16 and above, where MediaCodecList and MediaCodecInfo exist; otherwise both
     * create methods return at once and leave the arrays null.
     */
    private static boolean sdkSupported = Build.VERSION.SDK_INT >= 16;
    ;
    /**
     * Encoder bit set: 1 marks avc and 4 hevc, and createEncoders clears either one when no
     * matching codec is found; 2 is cleared by the CPU checks; higher bits come from
     * hwCodecConfigForEnc.
     */
    public int encoderCfg = 0;
    /**
     * Decoded as one plus bits 9..11 of hwCodecConfigForEnc, so it ranges over 1..8; it stays 1
     * unless the avc bit 0x100 is set.
     */
    public int temporalLayers = 1;
    /**
     * Uses the same layout as encoderCfg, for decoders: 1 is avc, 4 is hevc, and 2 is dropped on
     * weaker CPUs.
     */
    public int decoderCfg = 0;
    /**
     * Holds the whole hwCodecConfig word when its version field passes, else 0; any non-zero value
     * turns on the avc decoder bit in initDecoderConfig.
     */
    public int hwCodecCfg = 0;
    /**
     * These are the accepted copies of the two SDK hw codec words; hasHwDecoder reads only their
     * low three bits.
     */
    private int hwDecodeCfg = 0;
    private int localPlayCfg = 0;
    private boolean lowDelay = false;
    /**
     * Chooses which SDK word feeds hwCodecCfg; the constructor sets it to false before that choice
     * is made.
     */
    private boolean localPlay = false;
    /**
     * Holds the found codecs in the order avc then hevc, sized to exactly the number probed
     * successfully; it is null if the create step returned early.
     */
    public CodecEntry[] encoders = null;
    public CodecEntry[] decoders = null;

    public HardwareCodecConfig() {
        // Set before the branch below, so hwCodecCfg is taken from hwCodecConfig rather than from
        // the local-play word.
        localPlay = false;
        initEncoderConfig();
        hwCodecCfg = 0;
        // bits 16..27 of each config value carry the config version
        if (!localPlay) {
            // Version example: 0x00020001 gives (0x00020001 & 0xFFF0000) >> 16 = 2 and is
            // accepted, while 0x00030001 gives 3 and leaves hwCodecCfg at 0. Local-play words
            // accept versions up to 3.
            if ((SdkEnvironment.CONFIG.hwCodecConfig != 0) && (2 >= ((SdkEnvironment.CONFIG.hwCodecConfig & 0xFFF0000) >> 16))) {
                hwCodecCfg = SdkEnvironment.CONFIG.hwCodecConfig;
            }
        } else {
            if ((SdkEnvironment.CONFIG.hwCodecConfigLocalPlay != 0) && (3 >= (
                    (SdkEnvironment.CONFIG.hwCodecConfigLocalPlay & 0xFFF0000) >> 16))) {
                hwCodecCfg = SdkEnvironment.CONFIG.hwCodecConfigLocalPlay;
            }
        }
        // localPlayCfg and hwDecodeCfg are filled regardless of localPlay, so hasHwDecoder sees
        // both words whenever their versions pass.
        if ((SdkEnvironment.CONFIG.hwCodecConfigLocalPlay != 0) && (3 >= (
                (SdkEnvironment.CONFIG.hwCodecConfigLocalPlay & 0xFFF0000) >> 16))) {
            localPlayCfg = SdkEnvironment.CONFIG.hwCodecConfigLocalPlay;
        }

        if ((SdkEnvironment.CONFIG.hwCodecConfig != 0) && (2 >= (
                (SdkEnvironment.CONFIG.hwCodecConfig & 0xFFF0000) >> 16))) {
            hwDecodeCfg = SdkEnvironment.CONFIG.hwCodecConfig;
        }
        encoderCfg = 0;
        // Layout of hwCodecConfigForEnc: the low byte is a version that must be at most 6 before
        // bits 8..14 are read, and bits 16..23 are a second version that gates bit 24. Example
        // 0x0B01: version 1, bit 0x100 is set so avc is on, and (0xB01 & 0xE00) >> 9 = 5 gives 6
        // temporal layers.
        if (SdkEnvironment.CONFIG.hwCodecConfigForEnc != 0) {
            if (6 >= ((SdkEnvironment.CONFIG.hwCodecConfigForEnc & 0xFF) >> 0)) {
                if ((SdkEnvironment.CONFIG.hwCodecConfigForEnc & 0x100) != 0) {
                    encoderCfg |= 1;
                    temporalLayers = 1 + ((SdkEnvironment.CONFIG.hwCodecConfigForEnc & 0xE00) >> 9);
                }

                if ((SdkEnvironment.CONFIG.hwCodecConfigForEnc & 0x1000) != 0) {
                    encoderCfg |= 0x8000000;
                }

                if ((SdkEnvironment.CONFIG.hwCodecConfigForEnc & 0x2000) != 0) {
                    encoderCfg |= 0x4000000;
                }

                //low delay encoding flag
                if ((SdkEnvironment.CONFIG.hwCodecConfigForEnc & 0x4000) != 0) {
                    lowDelay = true;
                }
            }
            // Bit 24 (0x1000000) sets 0x40000000, which hasEncoderFlag reports, but only when the
            // version in bits 16..23 is at most 6; this check runs even if the low-byte version
            // failed.
            if ((6 >= ((SdkEnvironment.CONFIG.hwCodecConfigForEnc & 0xFF0000) >> 16))
                    && ((SdkEnvironment.CONFIG.hwCodecConfigForEnc & 0x1000000) != 0)) {
                encoderCfg |= 0x40000000;
            }
        }
        Logger.error("HardwareCodec", "initHWCodecConfig:" + hwCodecCfg);
        Logger.error("HardwareCodec", "initEncoderConfig:" + encoderCfg);
        Logger.error("HardwareCodec", "initHWCodecConfigForLocalPlay:" + localPlayCfg);
        // initDecoderConfig reads the hwCodecCfg set above. The create methods then read the final
        // encoderCfg and decoderCfg and clear the bits for codecs they cannot find.
        initDecoderConfig();
        createEncoders();
        createDecoders();
    }

    public static boolean isSdkSupported() {
        return sdkSupported;
    }

    /**
     * When reservedInt1 is 1, the avc bit is masked out of the returned value without changing
     * encoderCfg, so 5 becomes 4.
     */
    public final int getEncoderCfgAdjusted() {
        if (SdkEnvironment.CONFIG.reservedInt1 == 1) {
            return (encoderCfg & ~1);
        }
        return encoderCfg;
    }

    /**
     * Returns 1 if any of bits 1, 2 or 4 is set in hwDecodeCfg or localPlayCfg, else 0; neither
     * decoderCfg nor the probe results are consulted.
     */
    public final int hasHwDecoder() {
        if ((hwDecodeCfg & 1) != 0) {
            return 1;
        } else if ((hwDecodeCfg & 2) != 0) {
            return 1;
        } else if ((hwDecodeCfg & 4) != 0) {
            return 1;
        } else if ((localPlayCfg & 1) != 0) {
            return 1;
        } else if ((localPlayCfg & 2) != 0) {
            return 1;
        } else if ((localPlayCfg & 4) != 0) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * After construction the bit has been cleared if probing found no avc encoder, but it stays
     * set when probing was skipped below API 16.
     */
    public final int hasAvcEncoder() {
        if ((encoderCfg & 1) != 0) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Reports bit 0x40000000, which the constructor sets only from bit 24 of hwCodecConfigForEnc.
     */
    public final int hasEncoderFlag() {
        if ((encoderCfg & 0x40000000) != 0) {
            return 1;
        } else {
            return 0;
        }
    }

    //codec profiles of specific device models, keyed by Build.MODEL
    private Map<String, ModelCodecProfile> modelProfiles = new HashMap<String, ModelCodecProfile>();

    /**
     * Builds decoderCfg in layers, each able to override the one before: model profile bits, the
     * SDK decoderConfig word, the hwCodecCfg avc bit, then the CPU limits on bit 2.
     */
    private void initDecoderConfig() {
        ModelCodecProfile profile = modelProfiles.get(Build.MODEL);
        if (profile != null) {
            for (int i = 0; i < profile.mimeTypes.length; i++) {
                if (profile.mimeTypes[i].equals("video/avc") && profile.decodeSupported) {
                    decoderCfg |= 1;
                }
                if (profile.mimeTypes[i].equals("video/hevc") && profile.decodeSupported) {
                    decoderCfg |= 4;
                }
            }
        }

        // A negative decoderConfig (sign bit set) forces every decoder off; any other non-zero
        // value replaces the profile bits rather than merging with them.
        if ((SdkEnvironment.CONFIG.decoderConfig & 0x80000000) != 0) {
            decoderCfg = 0;
        } else if (SdkEnvironment.CONFIG.decoderConfig != 0) {
            decoderCfg = SdkEnvironment.CONFIG.decoderConfig;
        }

        //a hardware codec config enables the avc hardware decoder
        if (hwCodecCfg != 0) {
            decoderCfg |= 1;
        }

        // Bit 2 survives only on architecture ids 1, 2, 3 or 6, and only with at least 2 cores and
        // a max frequency of at least 1000000 as CPUFeatures reports it.
        int architecture_id = CPUFeatures.getArchitecture();
        if (architecture_id != 3
                && architecture_id != 2
                && architecture_id != 1
                && architecture_id != 6) {
            decoderCfg = decoderCfg & (~2);
        }
        if (CPUFeatures.getCpuCoreCount() < 2 || CPUFeatures.getMaxCpuFreq() < 1000000) {
            decoderCfg = decoderCfg & (~2);
        }

        Logger.error("HardwareCodec", "initDecoderConfig videoDecodecConfig="
                + SdkEnvironment.CONFIG.decoderConfig + ",decoderCfg=" + decoderCfg);
    }

    /**
     * Mirrors initDecoderConfig for encoderCfg, but with stricter CPU limits for bit 2: at least 3
     * cores and a max frequency of 1350000.
     */
    private void initEncoderConfig() {
        ModelCodecProfile profile = modelProfiles.get(Build.MODEL);
        if (profile != null) {
            for (int i = 0; i < profile.mimeTypes.length; i++) {
                if (profile.mimeTypes[i].equals("video/avc") && profile.encodeSupported) {
                    encoderCfg |= 1;
                }
                if (profile.mimeTypes[i].equals("video/hevc") && profile.encodeSupported) {
                    encoderCfg |= 4;
                }
            }
        }

        // The sign bit forces encoders off; any other non-zero value replaces the profile bits.
        if ((SdkEnvironment.CONFIG.encoderConfig & 0x80000000) != 0) {
            encoderCfg = 0;
        } else if (SdkEnvironment.CONFIG.encoderConfig != 0) {
            encoderCfg = SdkEnvironment.CONFIG.encoderConfig;
        }

        int architecture_id = CPUFeatures.getArchitecture();
        if (architecture_id != 3
                && architecture_id != 2
                && architecture_id != 1
                && architecture_id != 6) {
            encoderCfg = encoderCfg & (~2);
        }
        if (CPUFeatures.getCpuCoreCount() < 3 || CPUFeatures.getMaxCpuFreq() < 1350000) {
            encoderCfg = encoderCfg & (~2);
        }
        Logger.error("HardwareCodec", "initEncoderConfig videoEncodecConfig="
                + SdkEnvironment.CONFIG.encoderConfig + ",encoderCfg=" + encoderCfg);
    }

    /**
     * Returns -1 when neither source gives a format, and probeCodec reads -1 as "no preference".
     */
    private int getColorFormat(String type) {
        int colorSpace = -1; //if no encoder support

        //1)the model profile is checked first
        ModelCodecProfile profile = modelProfiles.get(Build.MODEL);
        if (null != profile) {
            // mimeTypes and colorFormats are parallel arrays, so the first matching mime type
            // picks the format at the same index.
            for (int i = 0; i < profile.mimeTypes.length; i++) {
                if (profile.mimeTypes[i].equals(type)) {
                    colorSpace = profile.colorFormats[i];
                    break;
                }
            }
        }

        //2)a non-zero sdk config value overwrites the colorspace from the model profile
        if ("video/avc".equals(type)) {
            int encoderColorFormat = SdkEnvironment.CONFIG.h264ColorFormat;
            if (encoderColorFormat != 0) {
                colorSpace = encoderColorFormat;
            }
        } else if ("video/hevc".equals(type)) {
            int encoderColorFormat = SdkEnvironment.CONFIG.h265ColorFormat;
            if (encoderColorFormat != 0) {
                colorSpace = encoderColorFormat;
            }
        }

        Logger.error("HardwareCodec", "getColorFormat colorformat=" + colorSpace);
        return colorSpace;
    }

    /**
     * Each probe may clear its own bit, so the hevc check reads encoderCfg after the avc probe has
     * updated it.
     */
    private void createEncoders() {
        if ((encoderCfg == 0) || (!sdkSupported)) {
            return;
        }
        int count = 0;
        CodecEntry[] tmpEncoders = new CodecEntry[5];
        //find avc encoder
        if ((encoderCfg & 1) > 0) {
            tmpEncoders[0] = new CodecEntry();
            tmpEncoders[0].mimeType = "video/avc";
            tmpEncoders[0].colorFormat = getColorFormat(tmpEncoders[0].mimeType);
            tmpEncoders[0].profileId = MediaCodecInfo.CodecProfileLevel.AVCProfileMain;
            tmpEncoders[0].codecFlag = 1;
            tmpEncoders[0].lowDelayEnabled = lowDelay; //check if enable low delay feature
            if (probeCodec(tmpEncoders[0], true)) {
                count++;
            } else {
                encoderCfg &= (~1);
            }
        }
        //find hevc encoder
        if ((encoderCfg & 4) > 0) {
            // Uses slot count, so hevc lands at index 0 when avc was absent or failed. A failed
            // avc probe leaves slot 0 filled with count still at 0, and this line overwrites it.
            tmpEncoders[count] = new CodecEntry();
            tmpEncoders[count].mimeType = "video/hevc";
            tmpEncoders[count].colorFormat = getColorFormat(tmpEncoders[count].mimeType);
            tmpEncoders[count].profileId = 5;
            // codecFlag equals the config bit this entry stands for; the hevc entry keeps
            // lowDelayEnabled false.
            tmpEncoders[count].codecFlag = 4;
            if (probeCodec(tmpEncoders[count], true)) {
                count++;
            } else {
                encoderCfg &= (~4);
            }
        }

        // Copies only the successful entries, so the result is an empty array, not null, when
        // every probe failed.
        encoders = new CodecEntry[count];
        for (int i = 0; i < count; i++) {
            encoders[i] = tmpEncoders[i];
        }
        Logger.error("HardwareCodec", "create encoder entries count=" + count + ",encoder cfg:"
                + encoderCfg);
    }

    /**
     * Walks the platform codec list in index order and fills the entry from the first codec that
     * fits, returning false when none does.
     */
    private static boolean probeCodec(CodecEntry entry, boolean encoder) {
        MediaCodecInfo info;
        for (int i = 0; i < MediaCodecList.getCodecCount(); ++i) {
            try {
                info = MediaCodecList.getCodecInfoAt(i);
                String codecName = info.getName();
                boolean isEncoder = info.isEncoder();
                // Skips codecs whose names start with these prefixes, as well as codecs that lack
                // the entry's mime type.
                if (codecName.startsWith("OMX.google") || codecName.startsWith("OMX.ittiam")) {
                    continue;
                }

                if (!Arrays.asList(info.getSupportedTypes()).contains(entry.mimeType)) {
                    continue;
                }

                // With no preferred format (-1), the encoder is taken if it offers
                // YUV420SemiPlanar, else YUV420Planar, else any format in
                // ColorConversion.SUPPORTED_COLOR_FORMATS. All three loops run over one codec
                // before the scan moves to the next.
                if (isEncoder && encoder) {
                    int newEncodeSpaces[] = info.getCapabilitiesForType(
                            entry.mimeType).colorFormats;
                    for (int color : newEncodeSpaces) {
                        if ((entry.colorFormat == -1)
                                && (color == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)) {
                            entry.encoderName = codecName;
                            entry.colorFormat = color;
                            return true;
                        }
                    }
                    for (int color : newEncodeSpaces) {
                        if ((entry.colorFormat == -1)
                                && (color == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)) {
                            entry.encoderName = codecName;
                            entry.colorFormat = color;
                            return true;
                        }
                    }

                    for (int color : newEncodeSpaces) {
                        // Parsed as (no preference and supported) or exact match, so a preferred
                        // format accepts only a codec that lists that same value.
                        if ((entry.colorFormat == -1) && (ColorConversion.SUPPORTED_COLOR_FORMATS.contains(color))
                                || (color == entry.colorFormat)) {
                            entry.encoderName = codecName;
                            entry.colorFormat = color;
                            Logger.error("HardwareCodec", "encoder type:" + entry.mimeType
                                    + ", encoder:" + entry.encoderName + "(ColorSpace:"
                                    + entry.colorFormat + ")");
                            Logger.error("HardwareCodec", "can create encoder type:"
                                    + entry.mimeType + ", encoder:" + entry.encoderName
                                    + "(ColorSpace:" + entry.colorFormat + ")");
                            return true;
                        }
                    }
                } else if (!isEncoder && !encoder) {
                    entry.decoderName = codecName;
                    Logger.error("HardwareCodec", "decoder type:" + entry.mimeType + ", decoder:"
                            + entry.decoderName);
                    Logger.error("HardwareCodec", "can create decoder type:" + entry.mimeType
                            + ", decoder:" + entry.decoderName);
                    return true;
                }
            } catch (Exception e) {
                // A codec whose info query throws is skipped, and the scan continues with the next
                // index.
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Uses the same compaction as createEncoders, with probes in decoder mode; the entries carry
     * only a decoder name.
     */
    private void createDecoders() {
        if ((decoderCfg == 0) || (!sdkSupported)) {
            return;
        }
        int count = 0;
        CodecEntry[] tmpDecoders = new CodecEntry[5];

        //find avc decoder
        if ((decoderCfg & 1) > 0) {
            tmpDecoders[0] = new CodecEntry();
            tmpDecoders[0].mimeType = "video/avc";
            tmpDecoders[0].profileId = MediaCodecInfo.CodecProfileLevel.AVCProfileMain;
            tmpDecoders[0].codecFlag = 1; //flag,avc:1
            if (probeCodec(tmpDecoders[0], false)) {
                count++;
            } else {
                decoderCfg &= (~1);
            }
        }
        //find hevc decoder
        if ((decoderCfg & 4) > 0) {
            tmpDecoders[count] = new CodecEntry();
            tmpDecoders[count].mimeType = "video/hevc";
            tmpDecoders[count].profileId = 5;
            tmpDecoders[count].codecFlag = 4; //flag,hevc:4
            if (probeCodec(tmpDecoders[count], false)) {
                count++;
            } else {
                decoderCfg &= (~4);
            }
        }

        decoders = new CodecEntry[count];
        for (int i = 0; i < count; i++) {
            decoders[i] = tmpDecoders[i];
        }
        Logger.error("HardwareCodec", "decoder entries count=" + count + ",decoder cfg:"
                + decoderCfg);
    }

    /**
     * Per-model override record: mimeTypes[i] pairs with colorFormats[i], and the two flags gate
     * the encode and decode bits for every listed type.
     */
    final class ModelCodecProfile {
        String mimeTypes[];
        int colorFormats[];
        boolean encodeSupported;
        boolean decodeSupported;
    }

    /**
     * Serves as probe input and result: mimeType, colorFormat and codecFlag go in, and encoderName
     * or decoderName plus the final colorFormat come out.
     */
    public final static class CodecEntry {
        String encoderName = null;
        int colorFormat = -1;
        String mimeType = null;
        String decoderName = null;
        int profileId = -1;
        int codecFlag = 0;
        boolean lowDelayEnabled = false;
    }
}
