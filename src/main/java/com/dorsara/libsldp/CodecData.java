/*
 * Builds a decoder's settings from a stream's sequence header. parseSeqHeader picks the parser by
 * MIME type. The AVC path keeps the first SPS and PPS and takes the picture size from the SPS
 * through H264SpsInfo. The AAC path reads sample rate and channel count from the
 * AudioSpecificConfig, while MP3 keeps the defaults. fillMediaFormat later writes the kept data as
 * codec-specific buffers; the MPEG tables and getMaxInputSize are static and need no parsed
 * header.
 */
package com.dorsara.libsldp;

import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Decoder configuration parsed from a stream's sequence header: the AVC decoder configuration
 * record, the AAC AudioSpecificConfig, or nothing for MP3.
 */
class CodecData {
    /**
     * The 4-byte Annex B start code put in front of each SPS and PPS.
     */
    static final byte[] NAL_SEPARATOR = {0, 0, 0, 1};

    /**
     * Maps the sampling-frequency index to Hz. Indices 13 and 14 have no entry, so get() returns
     * null for them.
     */
    static final Map<Integer, Integer> AAC_FREQUENCIES_MAP;

    static {
        int[] rates = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
        Map<Integer, Integer> map = new HashMap<>();
        for (int i = 0; i < rates.length; i++) {
            map.put(i, rates[i]);
        }
        AAC_FREQUENCIES_MAP = Collections.unmodifiableMap(map);
    }

    /**
     * Indexed by the MPEG audio version bits (0 = 2.5, 1 reserved, 2 = 2, 3 = 1), then the
     * sample-rate index.
     */
    static final int[][] MPEG_SAMPLE_RATES = {
            {11025, 12000, 8000},
            {0, 0, 0},
            {22050, 24000, 16000},
            {44100, 48000, 32000}};

    /**
     * kbit/s, indexed by the bit-rate index, then the column: MPEG-1 layer I, II, III, MPEG-2/2.5
     * layer I, MPEG-2/2.5 layer II and III.
     */
    static final int[][] MPEG_BIT_RATES = {
            {0, 0, 0, 0, 0},
            {32, 32, 32, 32, 8},
            {64, 48, 40, 48, 16},
            {96, 56, 48, 56, 24},
            {128, 64, 56, 64, 32},
            {160, 80, 64, 80, 40},
            {192, 96, 80, 96, 48},
            {224, 112, 96, 112, 56},
            {256, 128, 112, 128, 64},
            {288, 160, 128, 144, 80},
            {320, 192, 160, 160, 96},
            {352, 224, 192, 176, 112},
            {384, 256, 224, 192, 128},
            {416, 320, 256, 224, 144},
            {448, 384, 320, 256, 160}};

    /**
     * Samples per frame, indexed by the version bits, then the layer (1 = I, 2 = II, 3 = III).
     */
    static final int[][] MPEG_SAMPLE_SIZES = {
            {0, 384, 1152, 576, 0},
            {0, 0, 0, 0, 0},
            {0, 384, 1152, 576, 0},
            {0, 384, 1152, 1152, 0}};

    private String mMimeType;
    private int mWidth;
    private int mHeight;
    private byte[] mSps;
    private byte[] mPps;
    private byte[] mExtradata;
    /**
     * Defaults that stay in place for MP3, where no header is parsed.
     */
    private int mSampleRate = 44100;
    private int mChannelCount = 2;

    /**
     * Null when the header is missing, truncated or of an unknown type.
     */
    static CodecData parseSeqHeader(String mimeType, byte[] extradata) {
        CodecData data = new CodecData();
        data.mMimeType = mimeType;
        // Kept whole, since for AAC it goes unchanged into csd-0.
        data.mExtradata = extradata;
        try {
            switch (mimeType) {
                case MediaFormat.MIMETYPE_VIDEO_AVC:
                    return data.parseAvc(ByteBuffer.wrap(extradata)) ? data : null;
                case MediaFormat.MIMETYPE_AUDIO_AAC:
                    return data.parseAac(extradata) ? data : null;
                case MediaFormat.MIMETYPE_AUDIO_MPEG:
                    return data;
                default:
                    return null;
            }
        } catch (RuntimeException | BitStreamReader.BitStreamReaderException e) {
            // A truncated AVC record throws BufferUnderflowException and a short AAC config throws
            // BitStreamReaderException; both give null.
            return null;
        }
    }

    private boolean parseAvc(ByteBuffer record) {
        // Byte 0 is the configuration version and must be 1.
        if (record.get() != 1) {
            return false;
        }
        // Skips bytes 1 to 4 (profile, compatibility, level, length size) to reach the SPS count
        // in the low 5 bits of byte 5.
        record.position(5);
        int spsCount = record.get() & 0x1F;
        for (int i = 0; i < spsCount; i++) {
            byte[] sps = readUnit(record);
            if (mSps == null) {
                mSps = sps;
            }
        }
        // Unlike the SPS count, the PPS count takes the whole byte.
        int ppsCount = record.get() & 0xFF;
        for (int i = 0; i < ppsCount; i++) {
            byte[] pps = readUnit(record);
            if (mPps == null) {
                mPps = pps;
            }
        }
        // A record without both units, or with an SPS that H264SpsInfo can't parse, is refused.
        H264SpsInfo info = mSps != null && mPps != null ? H264SpsInfo.getSpsInfo(mSps, mSps.length) : null;
        if (info == null) {
            return false;
        }
        mWidth = info.width;
        mHeight = info.height;
        return true;
    }

    private static byte[] readUnit(ByteBuffer record) {
        // Each unit starts with a 16-bit big-endian length, read as unsigned.
        byte[] unit = new byte[record.getShort() & 0xFFFF];
        record.get(unit);
        return unit;
    }

    /**
     * Bytes 0x12 0x10 read as 00010, 0100, 0010: object type 2, index 4 = 44100 Hz and 2 channels.
     */
    private boolean parseAac(byte[] config) throws BitStreamReader.BitStreamReaderException {
        BitStreamReader in = new BitStreamReader(config, config.length);
        int objectType = in.read_uv(5);
        // Object type 31 is an escape followed by 6 more bits of type, which are skipped.
        if (objectType == 31) {
            in.skip(6);
        }
        int frequencyIndex = in.read_uv(4);
        // Index 15 means the rate follows as 24 explicit bits.
        Integer sampleRate = frequencyIndex == 15 ? Integer.valueOf(in.read_uv(24)) : AAC_FREQUENCIES_MAP.get(frequencyIndex);
        int channels = in.read_uv(4);
        if (sampleRate == null || sampleRate <= 0 || channels == 0) {
            return false;
        }
        mSampleRate = sampleRate;
        // Channel configuration 7 is the 8-channel layout.
        mChannelCount = channels == 7 ? 8 : channels;
        return true;
    }

    String getMimeType() {
        return mMimeType;
    }

    int getWidth() {
        return mWidth;
    }

    int getHeight() {
        return mHeight;
    }

    byte[] getSps() {
        return mSps;
    }

    byte[] getPps() {
        return mPps;
    }

    int getSampleRate() {
        return mSampleRate;
    }

    int getChannelCount() {
        return mChannelCount;
    }

    /**
     * Puts the decoder's codec-specific data on the format: SPS and PPS with start codes for AVC,
     * the AudioSpecificConfig for AAC.
     */
    void fillMediaFormat(MediaFormat format) {
        if (MediaFormat.MIMETYPE_VIDEO_AVC.equals(mMimeType)) {
            format.setByteBuffer("csd-0", withSeparator(mSps));
            format.setByteBuffer("csd-1", withSeparator(mPps));
        } else if (MediaFormat.MIMETYPE_AUDIO_AAC.equals(mMimeType)) {
            format.setByteBuffer("csd-0", ByteBuffer.wrap(mExtradata));
        }
    }

    private static ByteBuffer withSeparator(byte[] unit) {
        // copyOf zero-pads the start code to the full length, and arraycopy then fills the tail
        // with the unit.
        byte[] bytes = Arrays.copyOf(NAL_SEPARATOR, NAL_SEPARATOR.length + unit.length);
        System.arraycopy(unit, 0, bytes, NAL_SEPARATOR.length, unit.length);
        return ByteBuffer.wrap(bytes);
    }

    /**
     * Largest compressed frame to expect: half a 4:2:0 picture of whole macroblocks.
     */
    static int getMaxInputSize(String mimeType, int width, int height) {
        // Sizes round up to 16-pixel macroblocks: 1920x1080 gives 120 x 68 = 8160 blocks, times
        // 192 bytes = 1566720.
        int macroblocks = ((width + 15) / 16) * ((height + 15) / 16);
        return macroblocks * 16 * 16 * 3 / 4;
    }
}
