package com.dorsara.libstream;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import device.Device;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An activity with the device's parts, a streamer builder for it, and what the streamer's listener hears:
 * connection states ("STATE STATUS") and capture states ("video STATE", "audio STATE").
 */
final class StreamerSession implements Streamer.Listener {

    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Copy-on-write, so contains and toString from the test never see a list in mid-change.
     */
    final List<String> connections = new CopyOnWriteArrayList<>();
    final List<String> captures = new CopyOnWriteArrayList<>();
    /**
     * Listener callbacks are posted to the main looper, so they only arrive while waitFor idles
     * it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    StreamerSession() {
        Device.setUp(activity);
    }

    /** Mono AAC at 44.1 kHz and 64 kbit/s, H.264 at 640x360, 30 fps, 500 kbit/s. */
    StreamerSurfaceBuilder builder() {
        StreamerSurfaceBuilder builder = new StreamerSurfaceBuilder();
        builder.setContext(activity);
        builder.setListener(this);
        builder.setUserAgent("test");
        builder.setAudioSettings(44100, 1, 64000);
        builder.setVideoSettings(640, 360, 30, 500000, 2);
        return builder;
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    @Override
    public void onConnectionStateChanged(int id, Streamer.CONNECTION_STATE state, Streamer.STATUS status) {
        connections.add(state + " " + status);
    }

    @Override
    public void onVideoCaptureStateChanged(Streamer.CAPTURE_STATE state) {
        captures.add("video " + state);
    }

    @Override
    public void onAudioCaptureStateChanged(Streamer.CAPTURE_STATE state) {
        captures.add("audio " + state);
    }

    /** Lets the main looper run for that long, in step with real time. */
    void waitFor(long ms) throws InterruptedException {
        // Alternates 10 ms of real sleep with 10 ms of looper time, keeping the paused looper's
        // clock in step with the encoder threads. The do-while runs at least one step, even for 0
        // ms.
        long end = System.currentTimeMillis() + ms;
        do {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        } while (System.currentTimeMillis() < end);
    }

    /** Waits until the connection state was heard, at most 20 s. */
    void await(String state) throws InterruptedException {
        // The 20 s deadline is real time, checked before each 10 ms step.
        long end = System.currentTimeMillis() + 20000;
        while (!connections.contains(state)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("never heard " + state + " in " + connections);
            }
            waitFor(10);
        }
    }
}
