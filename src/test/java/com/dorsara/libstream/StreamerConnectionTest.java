package com.dorsara.libstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import device.Device;
import device.DeviceMediaCodec;
import device.DeviceSurfaceView;
import media.MediaServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceSurfaceView.class, DeviceMediaCodec.class})
public class StreamerConnectionTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private final MediaServers servers = new MediaServers();
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private Streamer streamer;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Device.setUp(activity);
        StreamerSurfaceBuilder builder = new StreamerSurfaceBuilder();
        builder.setContext(activity);
        builder.setListener(new Streamer.Listener() {
            private final Handler handler = new Handler(Looper.getMainLooper());
            @Override public Handler getHandler() { return handler; }
            @Override public void onConnectionStateChanged(int id, Streamer.CONNECTION_STATE state, Streamer.STATUS status) {
                heard.add(state + " " + status);
            }
            @Override public void onVideoCaptureStateChanged(Streamer.CAPTURE_STATE state) { }
            @Override public void onAudioCaptureStateChanged(Streamer.CAPTURE_STATE state) { }
        });
        builder.setAudioSettings(44100, 1, 64000);
        builder.setVideoSettings(640, 360, 30, 500000, 2);
        streamer = builder.build(Streamer.MODE.AUDIO_VIDEO);
        streamer.startAudioCapture();
        streamer.startVideoCapture(null, false);
    }

    /** Connections start once the encoders' configs are there, as after the streamer's setup. */
    private int connect(String uri, Streamer.MODE mode) throws InterruptedException {
        waitFor(300);
        ConnectionConfig config = new ConnectionConfig();
        config.uri = uri;
        config.mode = mode;
        return streamer.createConnection(config);
    }

    @After
    public void tearDown() {
        streamer.release();
        servers.close();
    }

    private void await(String state) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!heard.contains(state)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("never heard " + state + " in " + heard);
            }
            waitFor(10);
        }
    }

    private void waitFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        } while (System.currentTimeMillis() < end);
    }

    /** Streams for the time, closes the connection and returns what the receiver wrote. */
    private String streamInto(Process receiver, File out, int id) throws Exception {
        await("RECORD SUCCESS");
        waitFor(2500);
        streamer.releaseConnection(id);
        await("DISCONNECTED SUCCESS");
        receiver.waitFor(10, TimeUnit.SECONDS);
        return MediaServers.probe(out);
    }

    @Test
    public void publishesOverRtmp() throws Exception {
        int port = MediaServers.freePort();
        File out = folder.newFile("out.flv");
        File log = folder.newFile("ffmpeg.log");
        Process receiver = servers.rtmpReceiver(port, out, log);
        int id = connect("rtmp://127.0.0.1:" + port + "/live/key", Streamer.MODE.AUDIO_VIDEO);

        String probe = streamInto(receiver, out, id);
        assertEquals(List.of("INITIALIZED SUCCESS", "CONNECTED SUCCESS", "SETUP SUCCESS", "RECORD SUCCESS",
                "DISCONNECTED SUCCESS"), heard);
        // The sequence headers give the streams, onMetaData their rates.
        String report = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(report, report.contains("Audio: aac (LC), 44100 Hz, mono, fltp, 65 kb/s"));
        assertTrue(report, report.contains("Video: h264, none, 512 kb/s, 30 fps"));
        assertTrue(probe, probe.contains("codec_name=\"aac\""));
        assertTrue(probe, Integer.parseInt(probe.replaceAll("(?s).*nb_read_packets=\"(\\d+)\".*", "$1")) > 50);
    }

    @Test
    public void aClosedPortIsAConnectionFailure() throws Exception {
        connect("rtmp://127.0.0.1:" + MediaServers.freePort() + "/live/key", Streamer.MODE.AUDIO_VIDEO);
        await("DISCONNECTED CONN_FAIL");
    }

    @Test
    public void publishesOverEncryptedSrt() throws Exception {
        int port = MediaServers.freePort();
        File out = folder.newFile("out.ts");
        File log = folder.newFile("ffmpeg.log");
        String key = "passphrase=0123456789abcdef&pbkeylen=16";
        Process receiver = servers.srtReceiver(port, out, log, "&" + key);
        int id = connect("srt://127.0.0.1:" + port + "?" + key, Streamer.MODE.AUDIO_VIDEO);

        String probe = streamInto(receiver, out, id);
        String report = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(report, report.contains("Video: h264 ([27][0][0][0] / 0x001B)"));
        assertTrue(report, report.contains("Audio: aac (LC) ([15][0][0][0] / 0x000F), 44100 Hz, mono"));
        assertTrue(probe, Integer.parseInt(probe.replaceAll("(?s).*nb_read_packets=\"(\\d+)\".*", "$1")) > 50);
    }
}
