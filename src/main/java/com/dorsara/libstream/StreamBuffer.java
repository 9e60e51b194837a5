/*
 * Keeps recent audio and video frames in a fixed ring, along with the latest video parameter sets
 * and the decoded AAC config. push stamps each frame with its sequence number. getFrame reads by
 * that absolute index and moves readers that lag more than maxReadLag forward. Video timestamps
 * seen by push feed a running frame-duration sum that getFps turns into a rate. setAudioConfig
 * decodes the first two AudioSpecificConfig bytes and stores the config only when every field is
 * supported.
 */
package com.dorsara.libstream;

import android.media.MediaCodecInfo;
import android.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class StreamBuffer {

    private static final String TAG = "StreamBuffer";

    /**
     * Key is the 5-bit audio object type from AudioSpecificConfig; value is the matching
     * MediaCodecInfo constant. Types outside 1 to 6 are rejected.
     */
    private static final Map<Integer, Integer> SUPPORTED_OBJECT_TYPES = createObjectTypeMap();
    /**
     * AAC sampling-frequency index table. Indexes 13 to 15 have no entry and are rejected.
     */
    private static final Map<Integer, Integer> SAMPLE_RATES_BY_INDEX = createSampleRateMap();

    private static Map<Integer, Integer> createObjectTypeMap() {
        Map<Integer, Integer> objectTypes = new HashMap<>();
        objectTypes.put(1, MediaCodecInfo.CodecProfileLevel.AACObjectMain);
        objectTypes.put(2, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        objectTypes.put(3, MediaCodecInfo.CodecProfileLevel.AACObjectSSR);
        objectTypes.put(4, MediaCodecInfo.CodecProfileLevel.AACObjectLTP);
        objectTypes.put(5, MediaCodecInfo.CodecProfileLevel.AACObjectHE);
        objectTypes.put(6, MediaCodecInfo.CodecProfileLevel.AACObjectScalable);
        return Collections.unmodifiableMap(objectTypes);
    }

    private static Map<Integer, Integer> createSampleRateMap() {
        Map<Integer, Integer> sampleRates = new HashMap<>();
        sampleRates.put(0x00, 96000);
        sampleRates.put(0x01, 88200);
        sampleRates.put(0x02, 64000);
        sampleRates.put(0x03, 48000);
        sampleRates.put(0x04, 44100);
        sampleRates.put(0x05, 32000);
        sampleRates.put(0x06, 24000);
        sampleRates.put(0x07, 22050);
        sampleRates.put(0x08, 16000);
        sampleRates.put(0x09, 12000);
        sampleRates.put(0x0A, 11025);
        sampleRates.put(0x0B, 8000);
        sampleRates.put(0x0C, 7350);
        return Collections.unmodifiableMap(sampleRates);
    }

    /**
     * The vps array is used only for HEVC; equals compares the type and all three arrays.
     */
    static class CodecConfig {
        String type;
        byte[] vps;
        byte[] sps;
        byte[] pps;

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }

            CodecConfig other = (CodecConfig) obj;
            return type.equals(other.type) && Arrays.equals(vps, other.vps)
                    && Arrays.equals(sps, other.sps)
                    && Arrays.equals(pps, other.pps);
        }
    }

    /**
     * The caller fills only audioSpecificConfig; setAudioConfig derives the rest. Equality looks
     * only at the raw bytes.
     */
    static class AacConfig {
        byte[] audioSpecificConfig;
        int objectType;
        int frequencyIndex;
        int sampleRate;
        int channelCount;

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            AacConfig other = (AacConfig) obj;
            return Arrays.equals(audioSpecificConfig, other.audioSpecificConfig);
        }
    }

    private final int historyLength = 10;
    /**
     * Counts down over the first ten increasing video timestamp gaps; fps stays -1 until it
     * reaches zero.
     */
    private int warmupFrames = historyLength;
    private long frameDurationSum = 0;
    private long lastVideoTimestamp = -1;
    /**
     * Total frames ever pushed, which is also the index the next frame receives.
     */
    private long writeIndex = 0;
    /**
     * Volatile because getFps reads it without the lock that push holds.
     */
    private volatile double fps = -1;

    private Frame[] buffer;
    private int maxReadLag;
    private int capacity;
    private volatile CodecConfig videoConfig;
    private volatile AacConfig audioConfig;


    StreamBuffer(int capacity, int maxReadLag) {
        this.maxReadLag = maxReadLag;
        // Capacity is at least maxReadLag, so every index a lagging reader is moved to still lies
        // in the ring.
        this.capacity = Math.max(capacity, this.maxReadLag);
        buffer = new Frame[this.capacity];
    }

    synchronized void push(Frame item) {
        if (item != null) {

            if (item.getType() == Frame.FrameType.VIDEO) {
                // The frame timestamp is divided by 1000 before the fps averaging.
                updateFps(item.getTimestamp() / 1000);
            }

            item.setIndex(writeIndex);
            // Overwrites the frame pushed capacity frames earlier; no reader is told.
            buffer[(int)(writeIndex % capacity)] = item;
            writeIndex++;
        }
    }

    synchronized Frame getFrame(long readIndex) {
        if (readIndex >= writeIndex) {
            // queue is empty
            return null;
        }
        // Example: writeIndex 100, maxReadLag 30, readIndex 50 gives a lag of 50, so reading moves
        // to index 70.
        if (writeIndex - readIndex > maxReadLag) {
            // item is outdated
            readIndex = writeIndex < maxReadLag ? 0 : writeIndex - maxReadLag;
        }
        return buffer[(int)(readIndex % capacity)];
    }

    void setVideoConfig(CodecConfig codecConfig) {
        videoConfig = codecConfig;
    }
    CodecConfig getVideoConfig() {
        return videoConfig;
    }

    void setAudioConfig(AacConfig aacConfig) {
        if (aacConfig.audioSpecificConfig.length < 2) {
            Log.e(TAG, "Wrong aac header length: " + aacConfig.audioSpecificConfig.length);
            return;
        }

        // Example: bytes 0x12 0x10 give object type 2 (LC), frequency index 4 (44100) and channel
        // value 2.
        int objectType = (unsignedByte(aacConfig.audioSpecificConfig[0]) & 0xF8) >> 3;
        Integer objectTypeValue = SUPPORTED_OBJECT_TYPES.get(objectType);
        if (objectTypeValue == null) {
            Log.e(TAG, "Unsupported aac object type: " + objectType);
            return;
        }

        int frequencyIndex = ((unsignedByte(aacConfig.audioSpecificConfig[0]) & 0x07) << 1) | ((unsignedByte(aacConfig.audioSpecificConfig[1]) & 0x80) >> 7);
        Integer sampleRate = SAMPLE_RATES_BY_INDEX.get(frequencyIndex);
        if (sampleRate == null) {
            Log.e(TAG, "Unsupported aac frequency");
            return;
        }

        int channelCount = (unsignedByte(aacConfig.audioSpecificConfig[1]) & 0x78) >> 3;
        // Any value outside 1 to 8 is rejected. On any rejection the previous audioConfig is left
        // as it was.
        if ((channelCount < 1) || (channelCount > 8)) {
            Log.e(TAG, "Unsupported channel configuration");
            return;
        }

        aacConfig.objectType = objectTypeValue;
        aacConfig.frequencyIndex = frequencyIndex;
        aacConfig.sampleRate = sampleRate;
        aacConfig.channelCount = channelCount;

        // The config is stored only after all fields are set, so readers of this volatile field
        // see a complete config.
        this.audioConfig = aacConfig;
        Log.d(TAG, String.format("aac objectType=%d sampleRate=%d frequencyIndex=%d channelCount=%d", aacConfig.objectType, aacConfig.sampleRate, aacConfig.frequencyIndex, aacConfig.channelCount));
    }

    AacConfig getAudioConfig() {
        return audioConfig;
    }

    double getFps() {
        return fps;
    }

    private void updateFps(long timestamp) {
        // Gaps that are zero or negative are ignored, but their timestamp still becomes the new
        // reference.
        if (lastVideoTimestamp != -1 && timestamp > lastVideoTimestamp) {
            if (warmupFrames > 0) {
                warmupFrames--;
            } else {
                // Once warm-up is over, a tenth of the sum is removed before the new gap is added,
                // so the sum tracks about ten recent gaps.
                frameDurationSum -= frameDurationSum / historyLength;
            }
            frameDurationSum += timestamp - lastVideoTimestamp;
            if (warmupFrames == 0) {
                // Example: steady 33 ms gaps keep the sum at 330, giving 10000 / 330, about 30.3
                // fps.
                fps = 10000.0 / frameDurationSum;
            }
        }
        lastVideoTimestamp = timestamp;
    }

    private static int unsignedByte(byte value) {
        return value & 0xFF;
    }
}
