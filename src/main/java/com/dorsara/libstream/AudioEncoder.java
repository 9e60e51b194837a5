package com.dorsara.libstream;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

/**
 * AAC-LC encoder of 16-bit PCM.
 */
class AudioEncoder {
    private static final String TAG = "AudioEncoder";

    private MediaCodec encoder;
    final int sampleRate;
    final int channelCount;

    /**
     * The encoder is null when the device has none for the settings.
     */
    AudioEncoder(int sampleRate, int channelCount, int bitRate) {
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        try {
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCount);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
        } catch (Exception e) {
            Log.e(TAG, "can't create AAC encoder: " + e);
            release();
        }
    }

    MediaCodec getEncoder() {
        return encoder;
    }

    void release() {
        if (encoder != null) {
            encoder.release();
            encoder = null;
        }
    }
}
