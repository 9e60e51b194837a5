/*
 * Tests the player AIR extension through AirSession, under Robolectric with the device shadows,
 * against local media sources started by MediaServers. play passes the URI, the buffering values,
 * the mode and a preview frame; container finds the preview as a two-child FrameLayout that is the
 * decor view's last child. The tests follow the connectionStatus, streamStart and streamStop
 * events and count the audio bytes written through the AudioTrack shadow. They check how a z-order
 * change replaces the preview, how failures stop playback, and that stop and dispose remove the
 * preview.
 */
package com.renlevex.ane.sldp;

import static media.AirSession.object;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.adobe.fre.FREObject;

import device.DeviceMediaCodec;
import device.DeviceSurfaceView;
import media.AirSession;
import media.MediaServers;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceSurfaceView.class, DeviceMediaCodec.class})
public class SldpPlayerExtensionTest {

    private final MediaServers servers = new MediaServers();
    private AirSession air;

    @Before
    public void setUp() {
        air = new AirSession(new SldpPlayerExtension());
    }

    @After
    public void tearDown() {
        air.context.dispose();
        servers.close();
    }

    private void play(String uri, String mode) throws Exception {
        air.call("play", object("uri", uri, "buffering", 500, "threshold", 1000, "offset", 0, "mode", mode,
                "previewFrame", object("x", 0, "y", 0, "width", 320, "height", 240)));
    }

    /** The preview container on the decor view, or null. */
    private View container() {
        ViewGroup decor = (ViewGroup) air.activity.getWindow().getDecorView();
        View last = decor.getChildAt(decor.getChildCount() - 1);
        // Requiring exactly two children tells the player's container apart from any other view at
        // the end of the decor.
        return last instanceof android.widget.FrameLayout && ((ViewGroup) last).getChildCount() == 2 ? last : null;
    }

    @Test
    public void playStartsTheStreamThatThePreviewFunctionsMoveAndStopEnds() throws Exception {
        AtomicInteger written = new AtomicInteger();
        // The listener totals the bytes written to any AudioTrack, which shows that sound was
        // played.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.addAndGet(data.length));
        // Before play there are no tracks, and the volume reads 0.
        assertNull(air.call("availableTracks"));
        assertEquals(0.0, air.call("getVolume").getAsDouble(), 0);

        play("rtmp://127.0.0.1:" + servers.rtmpSource() + "/live/test", "audioVideo");
        air.await("streamStart ");
        // setup:success must come directly after connected:success in the event list.
        assertEquals(1, air.events.indexOf("connectionStatus setup:success") - air.events.indexOf("connectionStatus connected:success"));
        assertTrue(air.events.indexOf("connectionStatus play:success") < air.events.indexOf("streamStart "));
        View container = container();
        assertEquals(320, container.getLayoutParams().width);
        assertEquals(240, container.getLayoutParams().height);

        // availableTracks answers a JSON string whose tracks array starts with one track matching
        // the source's 320x240 size.
        JSONObject track = new JSONObject(air.call("availableTracks").getAsString()).getJSONArray("tracks").getJSONObject(0);
        assertEquals("{\"trackId\":1,\"trackType\":0,\"width\":320,\"height\":240}", track.toString());
        air.call("playTrack", FREObject.newObject(1));
        air.waitFor(1500);
        assertTrue(written.get() > 0);
        air.call("setVolume", FREObject.newObject(0.5));
        assertEquals(0.5, air.call("getVolume").getAsDouble(), 0);

        air.call("setPreviewFrame", object("x", 10, "y", 20, "width", 160, "height", 120));
        container = container();
        assertEquals(10f, container.getX(), 0);
        assertEquals(20f, container.getY(), 0);
        assertEquals(160, container.getLayoutParams().width);
        air.call("showPreviewOnTop", FREObject.newObject(true));
        // After showPreviewOnTop the container is replaced by a new one, yet the stream is not
        // restarted: one streamStart and no streamStop.
        air.waitFor(3000);
        assertTrue(container() != null && container() != container);
        assertEquals(1, air.count("streamStart "));
        assertEquals(0, air.count("streamStop "));

        air.call("stop");
        // stop posts streamStop before it returns, as the last event, with no wait in between.
        assertEquals("streamStop ", air.events.get(air.events.size() - 1));
        assertNull(container());
        // No thread whose class is in the player library's package may outlive stop.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            assertFalse(thread.getName(), thread.getClass().getName().startsWith("com.dorsara.libsldp."));
        }
    }

    @Test
    public void aPlaybackThatFailsOnItsCodecStops() throws Exception {
        // Four-channel AAC has channel configuration 0 and a program config element, which the player can't parse.
        play("rtmp://127.0.0.1:" + servers.rtmpSource("-af", "pan=quad|c0=c0|c1=c0|c2=c0|c3=c0") + "/live/test", "audioVideo");
        air.await("streamStop ");
        // The stream starts before the codec failure stops it, and the stop removes the preview.
        assertTrue(air.events.indexOf("streamStart ") < air.events.indexOf("streamStop "));
        assertNull(container());
    }

    /** Copies from one socket to the other until either ends. */
    private static void pump(Socket from, Socket to) {
        // One thread per direction; try-with-resources closes both sockets when the copy ends,
        // which also ends the pump running the other way.
        Thread thread = new Thread(() -> {
            try (Socket in = from; Socket out = to) {
                in.getInputStream().transferTo(out.getOutputStream());
            } catch (IOException e) {
                // one side ended
            }
        });
        // Daemon threads don't keep the test JVM alive after the test ends.
        thread.setDaemon(true);
        thread.start();
    }

    @Test
    public void aRebuildForTheZOrderThatFailsIsNotTriedAgain() throws Exception {
        int source = servers.rtmpSource();
        AtomicInteger clients = new AtomicInteger();
        try (ServerSocket proxy = new ServerSocket(0)) {
            Thread accepting = new Thread(() -> {
                try {
                    while (true) { // the first client reaches the source, each later one is closed at once
                        Socket client = proxy.accept();
                        // Counting each accepted client lets the test see that exactly one extra
                        // connection was tried.
                        if (clients.incrementAndGet() > 1) {
                            client.close();
                        } else {
                            Socket upstream = new Socket("127.0.0.1", source);
                            pump(client, upstream);
                            pump(upstream, client);
                        }
                    }
                } catch (IOException e) {
                    // the proxy closed
                }
            });
            accepting.setDaemon(true);
            accepting.start();
            play("rtmp://127.0.0.1:" + proxy.getLocalPort() + "/live/test", "audioVideo");
            air.await("streamStart ");
            // The z-order rebuild reconnects through the proxy as the second client, which is
            // closed at once; two clients in all and no container show that the rebuild was
            // dropped, not retried.
            air.call("showPreviewOnTop", FREObject.newObject(true));
            air.waitFor(1500);
            assertEquals(2, clients.get());
            assertNull(container());
        }
    }

    @Test
    public void failedAndRefusedConnectionsStartNothingAndPauseStops() throws Exception {
        // Nothing listens on the port, so connection attempts fail, and more than one failure
        // status appears within 500 ms.
        play("rtmp://127.0.0.1:" + MediaServers.freePort() + "/live/test", "audioVideo");
        air.waitFor(500);
        assertTrue(air.count("connectionStatus disconnected:connectionFail") > 1);
        // Pausing the AIR activity stops playback: one streamStop, and the container is gone.
        com.adobe.air.AndroidActivityWrapper.GetAndroidActivityWrapper().onStateChanged(
                com.adobe.air.AndroidActivityWrapper.ActivityState.PAUSED);
        air.waitFor(100);
        assertEquals(1, air.count("streamStop "));
        assertNull(container());

        // An sldp URI to a closed port also never reaches streamStart.
        play("sldp://127.0.0.1:" + MediaServers.freePort() + "/live/test", "audioVideo");
        air.waitFor(300);
        air.call("stop");
        assertFalse(air.events.contains("streamStart "));
    }

    @Test
    public void imagesAreNotCaptured() throws Exception {
        air.call("captureImage");
        air.waitFor(50);
        // captureImage answers with a plain message, not the JSON error form.
        assertTrue(air.events.contains("captureImage Not implemented."));
    }

    @Test
    public void audioModePlaysAnIcecastStream() throws Exception {
        AtomicInteger written = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.addAndGet(data.length));
        String uri = "http://127.0.0.1:" + servers.icecastMp3() + "/test.mp3";
        play(uri, "audio");
        air.await("streamStart ");
        // For this HTTP MP3 source too, connected comes before play success.
        assertTrue(air.events.indexOf("connectionStatus connected:success") < air.events.indexOf("connectionStatus play:success"));
        air.waitFor(2000);
        assertTrue(written.get() > 0);
        // In audio mode showPreviewOnTop does not restart the stream: there is still only one
        // streamStart.
        air.call("showPreviewOnTop", FREObject.newObject(true));
        air.waitFor(1000);
        assertEquals(1, air.count("streamStart "));
        air.call("stop");
        assertEquals(1, air.count("streamStop "));

        // Clearing the events lets the next await match only the second play's status.
        air.events.clear();
        play(uri, "audio"); // a rebuild for the z-order still waiting when the extension is disposed is dropped
        air.await("connectionStatus play:success");
        air.call("showPreviewOnTop", FREObject.newObject(false));
        // Disposing right after the z-order call must leave no container once 200 ms have passed.
        air.context.dispose();
        air.waitFor(200);
        assertNull(container());
    }
}
