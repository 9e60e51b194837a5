// Stand-in for a device's codecs, cameras and microphone (host configuration for Robolectric, test scope).
// setUp registers H.264, AAC and MP3 decoders (video passes through, audio gives a frame's length of silence),
// H.264 and AAC encoders (H.264 passes its input through; AAC gives frames with no spectral data whose global gain
// tells silence from sound; both give the codec-specific data a real encoder gives for the configured format),
// cameras "0" (back) and "1" (front), and a microphone that records a steady 440 Hz tone.
package device;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioRecord;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public final class Device {


    private static final int BUFFER_SIZE = 512 * 1024;
    private static final int[] AAC_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    private Device() {
    }

    public static void setUp(Context context) {
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(BUFFER_SIZE, BUFFER_SIZE,
                Device::passThrough));
        addToList(MediaFormat.MIMETYPE_VIDEO_AVC, false);
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(BUFFER_SIZE, BUFFER_SIZE,
                new AudioDecoder(1024)));
        addToList(MediaFormat.MIMETYPE_AUDIO_AAC, false);
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_MPEG, new ShadowMediaCodec.CodecConfig(BUFFER_SIZE, BUFFER_SIZE,
                new AudioDecoder(1152)));
        addToList(MediaFormat.MIMETYPE_AUDIO_MPEG, false);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(BUFFER_SIZE, BUFFER_SIZE,
                new Encoder() {
                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, android.media.MediaCrypto crypto, int flags) {
                        int width = format.getInteger(MediaFormat.KEY_WIDTH);
                        int height = format.getInteger(MediaFormat.KEY_HEIGHT);
                        format.setByteBuffer("csd-0", ByteBuffer.wrap(sps(width, height)));
                        format.setByteBuffer("csd-1", ByteBuffer.wrap(pps()));
                    }
                }));
        addToList(MediaFormat.MIMETYPE_VIDEO_AVC, true);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(BUFFER_SIZE, BUFFER_SIZE,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    private int channels = 1;

                    /** One AAC-LC frame with no spectral data whose global gain tells silence (0) from sound. */
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        int peak = 0;
                        while (in.remaining() >= 2) {
                            peak = Math.max(peak, Math.abs((short) ((in.get() & 0xFF) | (in.get() << 8))));
                        }
                        in.position(in.limit());
                        int gain = peak == 0 ? 0 : 100 + (peak >> 9);
                        out.put(channels == 1
                                ? new byte[] {(byte) (gain >> 7), (byte) (gain << 1), 0, 0x07} // SCE, END
                                : new byte[] {0x20, (byte) gain, 0, (byte) (gain >> 6), (byte) (gain << 2), 0, 0x0E}); // CPE, END
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, android.media.MediaCrypto crypto, int flags) {
                        int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                        int index = 0;
                        while (index < AAC_RATES.length - 1 && AAC_RATES[index] > rate) {
                            index++;
                        }
                        channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                        // AudioSpecificConfig: AAC-LC (2), frequency index, channel configuration.
                        format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[] {
                                (byte) ((2 << 3) | (index >> 1)), (byte) (((index & 1) << 7) | (channels << 3))}));
                    }
                }));
        addToList(MediaFormat.MIMETYPE_AUDIO_AAC, true);

        CameraManager cameras = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        addCamera(cameras, "0", CameraCharacteristics.LENS_FACING_BACK);
        addCamera(cameras, "1", CameraCharacteristics.LENS_FACING_FRONT);

        ShadowAudioRecord.setSourceProvider(Device::tone);
    }

    private interface Encoder extends ShadowMediaCodec.CodecConfig.Codec {
        @Override
        default void process(ByteBuffer in, ByteBuffer out) {
            passThrough(in, out);
        }
    }

    /** An audio decoder that gives a frame's length of 16-bit silence for each frame. */
    private static final class AudioDecoder implements ShadowMediaCodec.CodecConfig.Codec {
        private final int samplesPerFrame;
        private int channels = 2;

        AudioDecoder(int samplesPerFrame) {
            this.samplesPerFrame = samplesPerFrame;
        }

        @Override
        public void onConfigured(MediaFormat format, Surface surface, android.media.MediaCrypto crypto, int flags) {
            channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            in.position(in.limit());
            out.put(new byte[samplesPerFrame * channels * 2]);
        }
    }

    private static void passThrough(ByteBuffer in, ByteBuffer out) {
        out.put(in);
    }

    private static void addToList(String mime, boolean encoder) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        if (!encoder && mime.startsWith("video/")) {
            format.setFeatureEnabled(MediaCodecInfo.CodecCapabilities.FEATURE_AdaptivePlayback, true);
        }
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder
                .newBuilder().setMediaFormat(format).setIsEncoder(encoder);
        if (mime.startsWith("video/")) {
            capabilities.setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface});
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName((encoder ? "device.encoder." : "device.decoder.") + mime)
                .setIsEncoder(encoder)
                .setCapabilities(capabilities.build())
                .build());
    }

    private static void addCamera(CameraManager cameras, String id, int facing) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(cameras).addCamera(id, characteristics);
    }

    /** A microphone that gives a 440 Hz tone at the recorder's rate, in real time. */
    private static ShadowAudioRecord.AudioRecordSource tone(AudioRecord record) {
        final int rate = record.getSampleRate();
        final int channels = record.getChannelCount();
        return new ShadowAudioRecord.AudioRecordSource() {
            private long sample;

            private short next() {
                return (short) (8000 * Math.sin(2 * Math.PI * 440 * (sample++ / channels) / rate));
            }

            private void pace(int samples) {
                try {
                    Thread.sleep(samples * 1000L / channels / rate);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }

            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    buffer[offset + i] = next();
                }
                pace(size);
                return size;
            }

            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                for (int i = 0; i + 1 < size; i += 2) {
                    short value = next();
                    buffer[offset + i] = (byte) value;
                    buffer[offset + i + 1] = (byte) (value >> 8);
                }
                pace(size / 2);
                return size - size % 2;
            }

            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                byte[] bytes = new byte[size];
                int read = readInByteArray(bytes, 0, size, blocking);
                buffer.put(bytes, 0, read);
                return read;
            }
        };
    }

    /** A baseline H.264 sequence parameter set for the size, cropped to it. */
    static byte[] sps(int width, int height) {
        int mbWidth = (width + 15) / 16;
        int mbHeight = (height + 15) / 16;
        Bits bits = new Bits();
        bits.u(8, 66).u(8, 0xC0).u(8, 31); // profile, constraints, level
        bits.ue(0).ue(0).ue(2).ue(1).u(1, 0); // sps id, log2_max_frame_num - 4, poc type, ref frames, gaps
        bits.ue(mbWidth - 1).ue(mbHeight - 1).u(1, 1).u(1, 1); // size in macroblocks, frame_mbs_only, direct_8x8
        boolean crop = mbWidth * 16 != width || mbHeight * 16 != height;
        bits.u(1, crop ? 1 : 0);
        if (crop) {
            bits.ue(0).ue((mbWidth * 16 - width) / 2).ue(0).ue((mbHeight * 16 - height) / 2);
        }
        bits.u(1, 0); // no VUI
        return bits.nal(0x67);
    }

    static byte[] pps() {
        Bits bits = new Bits();
        bits.ue(0).ue(0).u(1, 0).u(1, 0).ue(0).ue(0).ue(0).u(1, 0).u(2, 0); // ids, CAVLC, one slice group, refs
        bits.se(0).se(0).se(0).u(1, 1).u(1, 0).u(1, 0); // qp, qs, chroma offset, deblocking control
        return bits.nal(0x68);
    }

    private static final class Bits {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private int current;
        private int count;

        Bits u(int n, int value) {
            for (int i = n - 1; i >= 0; i--) {
                current = (current << 1) | ((value >> i) & 1);
                if (++count == 8) {
                    bytes.write(current);
                    current = 0;
                    count = 0;
                }
            }
            return this;
        }

        Bits ue(int value) {
            int code = value + 1;
            int length = 32 - Integer.numberOfLeadingZeros(code);
            return u(length - 1, 0).u(length, code);
        }

        Bits se(int value) {
            return ue(value > 0 ? 2 * value - 1 : -2 * value);
        }

        /** Ends the RBSP and returns the NAL unit with its header and emulation prevention bytes. */
        byte[] nal(int header) {
            u(1, 1);
            while (count != 0) {
                u(1, 0);
            }
            ByteArrayOutputStream nal = new ByteArrayOutputStream();
            nal.write(header);
            int zeros = 0;
            for (byte b : bytes.toByteArray()) {
                if (zeros >= 2 && (b & 0xFF) <= 3) {
                    nal.write(3);
                    zeros = 0;
                }
                nal.write(b);
                zeros = b == 0 ? zeros + 1 : 0;
            }
            return nal.toByteArray();
        }
    }
}
