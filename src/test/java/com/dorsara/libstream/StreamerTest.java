/*
 * Unit checks of the streamer and its frame buffer under Robolectric with the device shadows. The
 * first test covers which encoders each mode builds, and shows that a build gives null when there
 * is no context or when the video encoder rejects its format. The second starts camera and
 * microphone capture and reads the codec configs and the first frames back from the buffer. The
 * third works a StreamBuffer directly to show how a lagging reader is moved forward and how an
 * unreadable AAC config is refused. tearDown releases whichever streamer the test left in the
 * field.
 */
package com.dorsara.libstream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import device.DeviceMediaCodec;
import device.DeviceSurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceSurfaceView.class, DeviceMediaCodec.class})
public class StreamerTest {

    private StreamerSession session;
    private Streamer streamer;

    @Before
    public void setUp() {
        session = new StreamerSession();
    }

    @After
    public void tearDown() {
        // The buffer-only test never assigns the field, so it stays null there.
        if (streamer != null) {
            streamer.release();
        }
    }

    private StreamerSurfaceBuilder builder() {
        return session.builder();
    }

    @Test
    public void theModeDecidesTheEncodersAndAFailedSetupGivesNothing() {
        streamer = builder().build(Streamer.MODE.AUDIO_VIDEO);
        assertNotNull(streamer.mAudioEncoder);
        assertNotNull(streamer.mVideoEncoder);
        // Each streamer is released before the field is overwritten, because tearDown releases
        // only the last one.
        streamer.release();
        streamer = builder().build(Streamer.MODE.AUDIO_ONLY);
        assertNotNull(streamer.mAudioEncoder);
        assertNull(streamer.mVideoEncoder);
        streamer.release();
        streamer = builder().build(Streamer.MODE.VIDEO_ONLY);
        assertNull(streamer.mAudioEncoder);
        assertNotNull(streamer.mVideoEncoder);

        StreamerSurfaceBuilder unverified = builder();
        unverified.setContext(null);
        // Without a context the builder returns null rather than a streamer.
        assertNull(unverified.build());
        // Registering an avc encoder whose configure step throws makes the video encoder's setup
        // fail, and the next audio-and-video build then returns null.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1024, 1024,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override public void process(ByteBuffer in, ByteBuffer out) { }
                    @Override public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        throw new IllegalArgumentException("no encoder for " + format);
                    }
                }));
        assertNull(builder().build(Streamer.MODE.AUDIO_VIDEO));
    }

    @Test
    public void capturesCameraAndMicrophoneIntoTheBuffer() throws Exception {
        streamer = builder().build(Streamer.MODE.AUDIO_VIDEO);
        streamer.startVideoCapture(new Surface(new SurfaceTexture(0)), true);
        streamer.startAudioCapture();
        // One second of looper time lets both captures report STARTED and push frames into the
        // buffer.
        session.waitFor(1000);
        assertTrue(session.captures.toString(), session.captures.contains("video STARTED"));
        assertTrue(session.captures.contains("audio STARTED"));

        StreamBuffer buffer = streamer.getStreamBuffer();
        assertEquals(0x67, buffer.getVideoConfig().sps[0]);
        assertEquals(0x68, buffer.getVideoConfig().pps[0]);
        assertArrayEquals(new byte[] {0x12, 0x08}, buffer.getAudioConfig().audioSpecificConfig);
        assertEquals(44100, buffer.getAudioConfig().sampleRate);
        Frame first = buffer.getFrame(0);
        Frame second = buffer.getFrame(1);
        assertEquals(Frame.FrameType.AUDIO, first.getType());
        assertTrue(second.getTimestamp() > first.getTimestamp());
        assertTrue(first.getData()[1] != 0); // the tone's gain
    }

    @Test
    public void aLaggingReaderJumpsToTheOldestKeptFrameAndABadConfigKeepsTheLastOne() {
        // Worked case: 25 pushes with indices 0 to 24 leave only the newest ten, 15 to 24. Asking
        // for 3 jumps to the oldest kept frame, 15; 20 is still kept; and 25 has not been pushed
        // yet, so it gives null.
        StreamBuffer buffer = new StreamBuffer(10, 10);
        for (int i = 0; i < 25; i++) {
            buffer.push(new Frame(Frame.FrameType.AUDIO, new byte[] {(byte) i}, i * 1000L, false));
        }
        assertEquals(15, buffer.getFrame(3).getIndex());
        assertEquals(20, buffer.getFrame(20).getIndex());
        assertNull(buffer.getFrame(25));

        StreamBuffer.AacConfig good = new StreamBuffer.AacConfig();
        good.audioSpecificConfig = new byte[] {0x12, 0x10};
        buffer.setAudioConfig(good);
        StreamBuffer.AacConfig bad = new StreamBuffer.AacConfig();
        bad.audioSpecificConfig = new byte[] {0x16, (byte) 0x90}; // frequency index 13
        // The second config is refused, so getAudioConfig still returns the first object, with the
        // channel count that was parsed from it.
        buffer.setAudioConfig(bad);
        assertEquals(good, buffer.getAudioConfig());
        assertEquals(2, buffer.getAudioConfig().channelCount);
    }
}
