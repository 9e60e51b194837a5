/*
 * Robolectric tests run ConnectionManager against local servers from MediaServers, and in one case
 * an IcecastConnection alone on hand-fed bytes. Both listeners turn callbacks into text lines on a
 * blocking queue, and await waits for a line by prefix, so each test reads as the events it
 * expects. connect stores the new connection's id so tearDown can release it before the servers
 * close.
 */
package com.dorsara.libsldp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.HandlerThread;

import media.MediaServers;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ConnectionManagerTest {

    private final MediaServers servers = new MediaServers();
    /**
     * Callbacks come from other threads, the player listener's HandlerThread among them, so lines
     * pass through a thread-safe queue and ready buffers go into a list guarded by synchronized.
     */
    private final BlockingQueue<String> heard = new LinkedBlockingQueue<>();
    private final List<StreamBuffer> ready = new ArrayList<>();
    /**
     * -1 marks that no connection was made, so tearDown releases nothing.
     */
    private int connectionId = -1;

    @After
    public void tearDown() {
        if (connectionId != -1) {
            ConnectionManager.INSTANCE.releaseConnection(connectionId);
        }
        servers.close();
    }

    private final StreamListener streamListener = new StreamListener() {
        @Override public void onStreamInfoReceived(int id) { heard.add("info"); }
        @Override public void onLowBuffer(StreamBuffer b, long ms) { }
        @Override public void onCriticalBuffer(StreamBuffer b, long ms) { }
        @Override public void onBufferReady(StreamBuffer b) { synchronized (ready) { ready.add(b); } }
        @Override public void onBufferRelease(StreamBuffer b) { heard.add("release " + b.getType()); }
        @Override public void onStarvation(StreamBuffer b) { }
    };

    private SldpPlayer.PlayerListener playerListener() {
        // Each listener gets a started HandlerThread of its own, so callbacks posted to its
        // handler run while the test thread blocks in await.
        HandlerThread thread = new HandlerThread("listener");
        thread.start();
        final Handler handler = new Handler(thread.getLooper());
        return new SldpPlayer.PlayerListener() {
            @Override public Handler getHandler() { return handler; }
            @Override public void onRtmpMeta(int id, JSONObject meta) { heard.add("meta " + meta); }
            @Override public void onIcyMeta(int id, byte[] meta) { heard.add("icy " + new String(meta).trim()); }
            @Override public void onPlaybackStateChanged(SldpPlayer.PLAYBACK_STATE state, SldpPlayer.STATUS status, String info) { }
            @Override public void onConnectionStateChanged(int id, SldpPlayer.CONNECTION_STATE state, SldpPlayer.STATUS status, JSONObject info) {
                heard.add(state + " " + status + " " + info);
            }
        };
    }

    /**
     * Every line taken from the queue is kept here; only the test thread touches it.
     */
    private final List<String> all = new ArrayList<>();

    /** The first line heard, in all that was heard so far, that starts with the prefix. */
    private String await(String prefix) throws InterruptedException {
        // One 15 second deadline covers the whole wait, not each poll.
        long end = System.currentTimeMillis() + 15000;
        do {
            // Rescanning everything heard lets a later await find a line an earlier await already
            // took off the queue, so events need not arrive in the order they are awaited.
            for (String line : all) {
                if (line.startsWith(prefix)) {
                    return line;
                }
            }
            // Waits only for the time left; once that is zero or less the poll returns at once,
            // the loop ends and the wait fails.
            String line = heard.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            if (line != null) {
                all.add(line);
            }
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("never heard " + prefix + " in " + all);
    }

    private int connect(String uri) {
        StreamConfig config = new StreamConfig();
        config.uri = uri;
        connectionId = ConnectionManager.INSTANCE.createConnection(config, streamListener, playerListener());
        return connectionId;
    }

    @Test
    public void playsAnIcecastMp3StreamAndHearsItsMetadataApart() throws Exception {
        int port = servers.icecastMp3();
        assertTrue(connect("http://127.0.0.1:" + port + "/test.mp3?token=a%2Fb%20c") > 0); // sent as written

        await("CONNECTED SUCCESS");
        await("info");
        // The title is changed only after the stream info arrived, and must reach onIcyMeta as a
        // line of its own.
        MediaServers.icecastTitle(port, "Hello");
        await("icy StreamTitle='Hello';");
        // The first buffer of the connection's streams is expected to be the MP3 audio, already
        // handed over by onBufferReady.
        StreamBuffer audio = ConnectionManager.INSTANCE.getStreamInfo(connectionId).iterator().next();
        assertEquals("audio/mpeg", audio.getMimeType());
        synchronized (ready) {
            assertTrue(ready.contains(audio));
        }
    }

    /** An ADTS header (AAC LC, 44.1 kHz, mono, no CRC) whose frame length field holds the length. */
    private static byte[] adts(int frameLength) {
        // The 13-bit frame length is split: its top 2 bits go into byte 3, the next 8 into byte 4
        // and the low 3 into the top of byte 5, whose low five bits are set. For 11, a 7 byte
        // header and 4 payload bytes, bytes 3 to 5 are 0x40, 0x01 and 0x7F.
        return new byte[] {(byte) 0xFF, (byte) 0xF1, 0x50, (byte) (0x40 | frameLength >> 11), (byte) (frameLength >> 3),
                (byte) (frameLength << 5 | 0x1F), (byte) 0xFC};
    }

    @Test
    public void anAdtsSyncWordWithAFrameShorterThanItsHeaderIsSkipped() throws Exception {
        ConnectionConfig config = new ConnectionConfig();
        config.host = "127.0.0.1";
        config.stream = "test.aac";
        // Append and Send are overridden to do nothing, so the connection runs without a socket
        // and anything it would write is dropped.
        IcecastConnection connection = new IcecastConnection(config) {
            @Override synchronized void Append(byte[] data) { }
            @Override synchronized void Send(String data) { }
        };
        connection.onConnect();
        ByteBuffer received = ByteBuffer.allocate(1024);
        received.put("HTTP/1.0 200 OK\r\nContent-Type: audio/aac\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        // adts(0) claims a frame shorter than its own 7 byte header; the three adts(11) frames
        // after it each carry 4 payload bytes.
        received.put(adts(0));
        for (int i = 0; i < 3; i++) {
            received.put(adts(11)).put(new byte[] {1, 2, 3, 4});
        }
        for (int i = 0; i < 2; i++) { // the header, then the frames, as the I/O loop hands them on
            // flip exposes what was written; compact keeps whatever onRecv left unread at the
            // front for the next call.
            received.flip();
            connection.onRecv(received);
            received.compact();
        }
        StreamBuffer audio = connection.getStreamInfo().iterator().next();
        // The extradata is the AAC config rebuilt from the ADTS header: object type 2, frequency
        // index 4 and channel configuration 1 pack to 0x12 0x08.
        assertArrayEquals(new byte[] {0x12, 0x08}, audio.getExtradata());
        assertArrayEquals(new byte[] {1, 2, 3, 4}, audio.getItem(0).getData());
        // The second good frame is item 1 with message index 1, so the skipped sync word took
        // neither an item nor a message index.
        assertEquals(1, audio.getItem(1).getMessageIndex());
    }

    @Test
    public void aMissingMountIsAHandshakeFailureAndAClosedPortAConnectionFailure() throws Exception {
        int port = servers.icecastMp3();
        connect("http://127.0.0.1:" + port + "/missing.mp3");
        // A heard line is state, status, a space and info; index 27 is just past HANDSHAKE_FAIL,
        // and JSONObject skips the space left before the brace.
        JSONObject info = new JSONObject(await("DISCONNECTED HANDSHAKE_FAIL ").substring(27));
        assertEquals(404, info.getInt("statusCode"));

        // The second connect replaces connectionId; with nothing listening on the port the attempt
        // ends in CONN_FAIL.
        connect("rtmp://127.0.0.1:" + MediaServers.freePort() + "/live/test");
        await("DISCONNECTED CONN_FAIL");
    }
}
