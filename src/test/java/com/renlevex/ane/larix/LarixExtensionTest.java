/*
 * Exercises the streaming AIR extension through AirSession calls by function name, under
 * Robolectric with the device shadows, and checks both the events it posts and the lines it logs
 * under its log tag. setup sends the stream settings and the capture settings as two objects and
 * waits for an exact streamSetup event text; preview finds the SurfaceView as the decor view's
 * last child. The streaming tests publish to local RTMP or SRT receivers and then inspect the
 * written file and the receiver log. The other tests cover the log switch, preview moves and
 * z-order, image capture, a capture that can't start, and a connection to a closed port.
 */
package com.renlevex.ane.larix;

import static media.AirSession.object;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraManager;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREObject;

import device.DeviceMediaCodec;
import device.DeviceSurfaceView;
import media.AirSession;
import media.MediaServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceSurfaceView.class, DeviceMediaCodec.class})
public class LarixExtensionTest {

    // Error events carry this JSON with listener id -1 and the message filled in, and the tests
    // compare the whole event text against it.
    private static final String ERROR = "{ \"listenerID\": -1, \"errorMessage\": \"%s\" }";

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private final MediaServers servers = new MediaServers();
    private AirSession air;

    @Before
    public void setUp() throws Exception {
        air = new AirSession(new LarixExtension());
        // Logging is switched on for each test so that the logged checks can find the extension's
        // log lines.
        air.call("setLogEnabled", FREObject.newObject(true));
    }

    @After
    public void tearDown() {
        air.context.dispose();
        servers.close();
    }

    private void setup(String uri, String mode) throws Exception {
        // A successful setup posts streamSetup with nothing after the space.
        setup(uri, mode, "streamSetup ");
    }

    private void setup(String uri, String mode, String event) throws Exception {
        air.call("setupStream", object("uri", uri, "mode", mode, "auth", 0, "username", "", "password", ""),
                object("defaultCamera", "back", "frameRate", 30, "keyFrameInterval", 2, "audioSampleRate", 44100,
                        "audioBitrate", 64000, "audioChannels", 1, "videoBitrate", 500000, "videoFrameWidth", 640,
                        "videoFrameHeight", 360, "orientation", "landscape",
                        "previewFrameSize", object("x", 0, "y", 0, "width", 320, "height", 180)));
        // Waiting for the exact event text lets a caller expect a setup error instead of success.
        air.await(event);
    }

    private SurfaceView preview() {
        ViewGroup decor = (ViewGroup) air.activity.getWindow().getDecorView();
        // The preview, once added, is the decor view's last child; any other last child gives
        // null.
        View last = decor.getChildAt(decor.getChildCount() - 1);
        return last instanceof SurfaceView ? (SurfaceView) last : null;
    }

    private boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LarixExtension")) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void isSupportedAndTheLogSwitch() throws Exception {
        assertTrue(air.call("isSupported").getAsBool());
        air.call("setLogEnabled", FREObject.newObject(false));
        setup("rtmp://127.0.0.1:1/live/key", "audio");
        // With logging off, setup leaves no SetupStreamFunction line in the log.
        assertFalse(logged("SetupStreamFunction"));
        air.call("setLogEnabled", FREObject.newObject(true));
        // The context is disposed and then set up again with logging back on, and this time the
        // log line appears.
        air.context.dispose();
        setup("rtmp://127.0.0.1:1/live/key", "audio");
        assertTrue(logged("SetupStreamFunction"));
    }

    @Test
    public void setupCapturesIntoAPreviewThatMovesAndIsCaptured() throws Exception {
        // Before setup, captureImage answers with an error event and image capture is reported
        // unsupported; after setup both change.
        air.call("captureImage");
        assertTrue(air.events.contains("captureImage " + String.format(ERROR, "Image capture is not supported on this device.")));
        assertFalse(air.call("isImageCaptureSupported").getAsBool());

        setup("rtmp://127.0.0.1:1/live/key", "audioVideo");
        // 300 ms of looper time lets both captures log STARTED.
        air.waitFor(300);
        assertTrue(logged("video capture: STARTED"));
        assertTrue(logged("audio capture: STARTED"));
        SurfaceView preview = preview();
        // The preview takes its size from previewFrameSize, 320 by 180.
        assertEquals(320, preview.getLayoutParams().width);
        assertEquals(180, preview.getLayoutParams().height);

        air.call("setPreviewPosition", FREObject.newObject(10), FREObject.newObject(20));
        assertEquals(10f, preview.getX(), 0);
        assertEquals(20f, preview.getY(), 0);
        air.call("showPreviewOnTop", FREObject.newObject(true));
        assertTrue((int) ReflectionHelpers.getField(preview, "mRequestedSubLayer") > 0); // above the window
        air.call("showPreviewOnTop", FREObject.newObject(false));
        // Turning the flag off puts the sublayer below the window, and the same view stays
        // attached.
        assertTrue((int) ReflectionHelpers.getField(preview, "mRequestedSubLayer") < 0);
        assertTrue(preview.isAttachedToWindow());

        assertTrue(air.call("isImageCaptureSupported").getAsBool());
        air.call("captureImage");
        // Capture completes later; its success event has nothing after the space.
        air.await("captureImage ");
        // The AIR byte array must be acquired before its buffer is read and released afterwards;
        // the data starts with the JPEG start-of-image marker.
        FREByteArray bytes = FREByteArray.newByteArray();
        air.call("getImageByteArray", bytes);
        bytes.acquire();
        assertEquals(0xFF, bytes.getBytes().get(0) & 0xFF);
        assertEquals(0xD8, bytes.getBytes().get(1) & 0xFF);
        bytes.release();

        air.call("switchCamera");
        // switchCamera only answers with an error event.
        assertTrue(air.events.contains("switchCamera " + String.format(ERROR, "Not implemented yet.")));
    }

    @Test
    public void aCaptureThatCannotStartSetsUpWithTheError() throws Exception {
        CameraManager cameras = (CameraManager) air.activity.getSystemService(Context.CAMERA_SERVICE);
        // With both camera ids removed from the camera manager shadow, video capture can't start,
        // and setup reports that as its error instead of success.
        shadowOf(cameras).removeCamera("0");
        shadowOf(cameras).removeCamera("1");
        setup("rtmp://127.0.0.1:1/live/key", "audioVideo", "streamSetup " + String.format(ERROR, "Video capture can't start."));
    }

    @Test
    public void audioModeCapturesSoundOnly() throws Exception {
        setup("rtmp://127.0.0.1:1/live/key", "audio");
        air.waitFor(300);
        assertTrue(logged("audio capture: STARTED"));
        // Audio mode starts no video capture.
        assertFalse(logged("video capture: STARTED"));
    }

    @Test
    public void streamsOverRtmpAndSilenceZerosTheAudio() throws Exception {
        int port = MediaServers.freePort();
        File out = folder.newFile("out.flv");
        File log = folder.newFile("ffmpeg.log");
        Process receiver = servers.rtmpReceiver(port, out, log);
        setup("rtmp://127.0.0.1:" + port + "/live/key", "audioVideo");
        air.call("startStreaming");
        air.await("streamStart ");
        // 1.5 s of sound is followed by 1.5 s of silence, so the first packet is sent before
        // setSilence and the last one after it.
        air.waitFor(1500);
        air.call("setSilence", FREObject.newObject(true));
        air.waitFor(1500);
        air.call("stopStreaming");
        air.await("streamStop ");
        receiver.waitFor(10, TimeUnit.SECONDS);

        String report = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // The receiver log shows the settings from setup: H.264 at 30 fps and mono AAC at 44.1
        // kHz.
        assertTrue(report, report.contains("Video: h264, none, 512 kb/s, 30 fps"));
        assertTrue(report, report.contains("Audio: aac (LC), 44100 Hz, mono"));
        String packets = MediaServers.probe(out, "-show_packets", "-show_data");
        // first is cut from packet 0's data field, and last from the final data field in the
        // probe's flat output.
        String first = packets.substring(packets.indexOf("packets.packet.0.data="));
        String last = packets.substring(packets.lastIndexOf(".data="));
        // Packet 0, sent before silence, must not start with the prefix that the last packet, sent
        // after setSilence, must start with.
        assertFalse(first, first.startsWith("packets.packet.0.data=\"\\n00000000: 0000 0007"));
        assertTrue(last, last.startsWith(".data=\"\\n00000000: 0000 0007"));
    }

    @Test
    public void streamsOverSrt() throws Exception {
        int port = MediaServers.freePort();
        File out = folder.newFile("out.ts");
        // No extra receiver options are passed, and the URI carries no passphrase.
        Process receiver = servers.srtReceiver(port, out, folder.newFile("ffmpeg.log"), "");
        setup("srt://127.0.0.1:" + port, "audio");
        air.call("startStreaming");
        air.await("streamStart ");
        air.waitFor(1500);
        air.call("stopStreaming");
        air.await("streamStop ");
        receiver.waitFor(10, TimeUnit.SECONDS);
        // Audio mode alone is enough to put AAC packets into the transport stream.
        assertTrue(MediaServers.probe(out).contains("codec_name=\"aac\""));
    }

    @Test
    public void startingAgainstAClosedPortStopsWithTheError() throws Exception {
        // freePort gives a port with no listener, so the connection attempt fails.
        setup("rtmp://127.0.0.1:" + MediaServers.freePort() + "/live/key", "audio");
        air.call("startStreaming");
        air.call("stopStreaming");
        air.call("startStreaming"); // a new connection, not lost behind the old one's end
        // Only the second start's failure carries the error; the first stop ends cleanly.
        air.await("streamStop " + String.format(ERROR, "Connection failed: CONN_FAIL"));
        air.waitFor(300);
        // The full event list shows that no streamStart was ever posted and that the first
        // connection's end gave exactly one plain streamStop.
        assertEquals(List.of("streamSetup ", "streamStop ", "streamStop " + String.format(ERROR, "Connection failed: CONN_FAIL")),
                air.events);
    }
}
