/*
 * Checks, under Robolectric with the device shadows, that a streamer built in audio-and-video mode
 * publishes to a local SRT receiver when the URI carries a passphrase and key length. Each test
 * gets a fresh session and streamer, and setUp starts audio and video capture on it. connect lets
 * the main looper run so the encoders' configs exist before a connection is made. streamInto waits
 * for the recording state, streams, releases the connection and waits for the disconnect before
 * probing the output. tearDown releases the streamer before closing the media servers.
 */
package com.dorsara.libstream;

import static org.junit.Assert.assertTrue;

import device.DeviceMediaCodec;
import device.DeviceSurfaceView;
import media.MediaServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceSurfaceView.class, DeviceMediaCodec.class})
public class StreamerConnectionTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private final MediaServers servers = new MediaServers();
    private StreamerSession session;
    private Streamer streamer;

    @Before
    public void setUp() {
        session = new StreamerSession();
        streamer = session.builder().build(Streamer.MODE.AUDIO_VIDEO);
        streamer.startAudioCapture();
        // Capture starts here, before any connection, so both encoders are already producing by
        // the time connect runs.
        streamer.startVideoCapture(null, false);
    }

    /** Connections start once the encoders' configs are there, as after the streamer's setup. */
    private int connect(String uri, Streamer.MODE mode) throws InterruptedException {
        session.waitFor(300);
        ConnectionConfig config = new ConnectionConfig();
        config.uri = uri;
        config.mode = mode;
        // The returned id is the handle that streamInto later passes to releaseConnection.
        return streamer.createConnection(config);
    }

    @After
    public void tearDown() {
        streamer.release();
        servers.close();
    }

    /** Streams for the time, closes the connection and returns what the receiver wrote. */
    private String streamInto(Process receiver, File out, int id) throws Exception {
        // Streaming time is counted from the first RECORD SUCCESS state, so all 2.5 s of looper
        // time fall within a live connection.
        session.await("RECORD SUCCESS");
        session.waitFor(2500);
        streamer.releaseConnection(id);
        // Waiting for DISCONNECTED SUCCESS before waiting on the receiver means the connection is
        // closed first; the receiver then gets at most 10 s to finish writing.
        session.await("DISCONNECTED SUCCESS");
        receiver.waitFor(10, TimeUnit.SECONDS);
        return MediaServers.probe(out);
    }

    @Test
    public void publishesOverEncryptedSrt() throws Exception {
        int port = MediaServers.freePort();
        File out = folder.newFile("out.ts");
        File log = folder.newFile("ffmpeg.log");
        // The same passphrase and key length go to both ends: the receiver gets them after an
        // ampersand appended to its own options, and the streamer gets them as the URI query.
        String key = "passphrase=0123456789abcdef&pbkeylen=16";
        Process receiver = servers.srtReceiver(port, out, log, "&" + key);
        int id = connect("srt://127.0.0.1:" + port + "?" + key, Streamer.MODE.AUDIO_VIDEO);

        String probe = streamInto(receiver, out, id);
        String report = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(report, report.contains("Video: h264 ([27][0][0][0] / 0x001B)"));
        assertTrue(report, report.contains("Audio: aac (LC) ([15][0][0][0] / 0x000F), 44100 Hz, mono"));
        // The regular expression keeps only the digits of nb_read_packets from the probe output,
        // and the test needs more than 50 of them.
        assertTrue(probe, Integer.parseInt(probe.replaceAll("(?s).*nb_read_packets=\"(\\d+)\".*", "$1")) > 50);
    }
}
