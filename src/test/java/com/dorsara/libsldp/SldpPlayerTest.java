package com.dorsara.libsldp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Surface;

import device.Device;
import device.DeviceMediaCodec;
import device.DeviceSurfaceView;
import media.MediaServers;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceSurfaceView.class, DeviceMediaCodec.class})
public class SldpPlayerTest {

    private final MediaServers servers = new MediaServers();
    private final BlockingQueue<String> heard = new LinkedBlockingQueue<>();
    private final List<String> all = new ArrayList<>();
    private final AtomicInteger audioWritten = new AtomicInteger();
    private SldpPlayer player;

    @Before
    public void setUp() {
        Device.setUp(RuntimeEnvironment.getApplication());
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> audioWritten.addAndGet(data.length));
        newPlayer();
    }

    private void newPlayer() {
        HandlerThread thread = new HandlerThread("listener");
        thread.start();
        final Handler handler = new Handler(thread.getLooper());
        player = new SldpPlayer();
        player.setListener(new SldpPlayer.PlayerListener() {
            @Override public Handler getHandler() { return handler; }
            @Override public void onRtmpMeta(int id, JSONObject meta) { }
            @Override public void onIcyMeta(int id, byte[] meta) { }
            @Override public void onPlaybackStateChanged(SldpPlayer.PLAYBACK_STATE state, SldpPlayer.STATUS status, String info) {
                heard.add(state + " " + status);
            }
            @Override public void onConnectionStateChanged(int id, SldpPlayer.CONNECTION_STATE state, SldpPlayer.STATUS status, JSONObject info) {
                heard.add(state + " " + status);
            }
        });
    }

    @After
    public void tearDown() {
        servers.close();
    }

    private void waitFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            poll();
        }
    }

    /** Takes what was heard for 10 ms; the clock that delayed messages wait for moves in step with real time. */
    private void poll() throws InterruptedException {
        String next = heard.poll(10, TimeUnit.MILLISECONDS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        if (next != null) {
            all.add(next);
        }
    }

    private void await(String line) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!all.contains(line)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("never heard " + line + " in " + all);
            }
            poll();
        }
    }

    private int play(String uri, SldpPlayer.MODE mode) {
        StreamConfig config = new StreamConfig();
        config.uri = uri;
        config.mode = mode;
        config.bufferingMs = 500;
        return player.createStream(config);
    }

    @Test
    public void playsVideoAndAudioFromAnRtmpServer() throws Exception {
        player.setSurface(new Surface(new SurfaceTexture(0)));
        int id = play("rtmp://127.0.0.1:" + servers.rtmpSource() + "/live/test", SldpPlayer.MODE.AUDIO_VIDEO);

        await("CONNECTED SUCCESS");
        await("SETUP SUCCESS");
        await("PLAY SUCCESS");
        await("UPDATING_VIDEO SUCCESS");
        await("PLAYING SUCCESS");
        assertEquals(new SldpPlayer.Size(320, 240), player.getSize());
        waitFor(1500);
        assertFalse(all.toString(), all.contains("FAILED NO_DATA"));
        StreamBuffer video = player.getStreams(id, SldpPlayer.STREAM_TYPE.VIDEO).isEmpty() ? null
                : ConnectionManager.INSTANCE.getStreamInfo(id).iterator().next();
        assertNotNull(video);
        assertTrue(video.metrics().bytesRate > 0);
        assertTrue(audioWritten.get() > 0);

        player.release();
        assertNull(ConnectionManager.INSTANCE.getStreamListener(id));
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            assertFalse(thread.getName(), thread instanceof VideoRendererBase || thread instanceof AudioRendererBase);
        }
    }

    @Test
    public void playsAudioAloneFromRtmpAndIcecast() throws Exception {
        play("rtmp://127.0.0.1:" + servers.rtmpSource() + "/live/test", SldpPlayer.MODE.AUDIO_ONLY);
        await("PLAYING SUCCESS");
        assertTrue(audioWritten.get() > 0);
        player.release();

        newPlayer();
        all.clear();
        play("http://127.0.0.1:" + servers.icecastMp3() + "/test.mp3", SldpPlayer.MODE.AUDIO_VIDEO);
        await("CONNECTED SUCCESS");
        await("PLAYING SUCCESS");
        assertFalse(all.contains("UPDATING_VIDEO SUCCESS"));
        player.release();
    }

    @Test
    public void codecDataParsesTheStreamsRecordAndRefusesATruncatedOne() throws Exception {
        int id = play("rtmp://127.0.0.1:" + servers.rtmpSource() + "/live/test", SldpPlayer.MODE.AUDIO_ONLY);
        await("PLAY SUCCESS");
        StreamBuffer video = null;
        for (StreamBuffer b : ConnectionManager.INSTANCE.getStreamInfo(id)) {
            if (b.getType() == SldpPlayer.STREAM_TYPE.VIDEO) video = b;
        }
        byte[] record = video.getExtradata();
        player.release();

        CodecData data = CodecData.parseSeqHeader("video/avc", record);
        assertEquals(320, data.getWidth());
        assertEquals(240, data.getHeight());
        assertEquals(0x67, data.getSps()[0]);
        assertEquals(0x68, data.getPps()[0]);
        int spsLength = ByteBuffer.wrap(record, 6, 2).getShort();
        assertEquals(spsLength, data.getSps().length);
        assertNull(CodecData.parseSeqHeader("video/avc", java.util.Arrays.copyOf(record, record.length - 2)));
    }
}
