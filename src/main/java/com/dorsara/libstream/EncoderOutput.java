package com.dorsara.libstream;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Moves an encoder's output into the StreamBuffer: the codec config from its output format, then
 * each encoded buffer as a Frame.
 */
class EncoderOutput {
    private static final byte[] START_CODE = {0, 0, 0, 1};

    private final MediaCodec encoder;
    private final StreamBuffer streamBuffer;
    private final Frame.FrameType type;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private Runnable onFirstConfig;

    /**
     * onFirstConfig runs once, when the encoder's first config is in the buffer.
     */
    EncoderOutput(MediaCodec encoder, StreamBuffer streamBuffer, Frame.FrameType type, Runnable onFirstConfig) {
        this.encoder = encoder;
        this.streamBuffer = streamBuffer;
        this.type = type;
        this.onFirstConfig = onFirstConfig;
    }

    /**
     * Takes what the encoder has ready, waiting up to timeoutUs for the first of it.
     */
    void drain(long timeoutUs) {
        while (true) {
            int index = encoder.dequeueOutputBuffer(info, timeoutUs);
            timeoutUs = 0;
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                setConfig(encoder.getOutputFormat());
            } else if (index >= 0) {
                ByteBuffer output = encoder.getOutputBuffer(index);
                byte[] data = new byte[info.size];
                output.position(info.offset);
                output.get(data);
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && data.length > 0) {
                    streamBuffer.push(new Frame(type, data, info.presentationTimeUs,
                            (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0));
                }
                encoder.releaseOutputBuffer(index, false);
            } else {
                return;
            }
        }
    }

    private void setConfig(MediaFormat format) {
        if (type == Frame.FrameType.AUDIO) {
            StreamBuffer.AacConfig config = new StreamBuffer.AacConfig();
            config.audioSpecificConfig = bytes(format.getByteBuffer("csd-0"));
            streamBuffer.setAudioConfig(config);
        } else {
            StreamBuffer.CodecConfig config = new StreamBuffer.CodecConfig();
            config.type = format.getString(MediaFormat.KEY_MIME);
            config.sps = withoutStartCode(bytes(format.getByteBuffer("csd-0")));
            config.pps = withoutStartCode(bytes(format.getByteBuffer("csd-1")));
            streamBuffer.setVideoConfig(config);
        }
        if (onFirstConfig != null) {
            onFirstConfig.run();
            onFirstConfig = null;
        }
    }

    private static byte[] bytes(ByteBuffer buffer) {
        ByteBuffer copy = buffer.duplicate();
        copy.position(0);
        byte[] bytes = new byte[copy.remaining()];
        copy.get(bytes);
        return bytes;
    }

    static byte[] withoutStartCode(byte[] unit) {
        int start = 0;
        if (unit.length >= 4 && Arrays.equals(Arrays.copyOf(unit, 4), START_CODE)) {
            start = 4;
        } else if (unit.length >= 3 && unit[0] == 0 && unit[1] == 0 && unit[2] == 1) {
            start = 3;
        }
        return Arrays.copyOfRange(unit, start, unit.length);
    }
}
