package com.dorsara.libstream;

import android.media.MediaCodec;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Reads PCM through read() on its own thread, encodes it and pushes the encoded frames into the
 * StreamBuffer. The streamer sets no audio callback, so none is kept.
 */
abstract class AudioListener extends Thread {
    private static final String TAG = "AudioListener";

    private final StreamBuffer streamBuffer;
    private final AudioEncoder audioEncoder;
    private final Streamer.Listener listener;
    private volatile boolean silence;
    private long samplesRead;

    AudioListener(StreamBuffer streamBuffer, AudioEncoder audioEncoder, Streamer.Listener listener, Streamer.AudioCallback audioCallback) {
        super(TAG);
        this.streamBuffer = streamBuffer;
        this.audioEncoder = audioEncoder;
        this.listener = listener;
    }

    /**
     * Fills the buffer with 16-bit PCM; returns the byte count, 0 for none yet, or a negative
     * error.
     */
    protected abstract int read(byte[] audioBuffer) throws InterruptedException;

    void setSilence(boolean silence) {
        this.silence = silence;
    }

    @Override
    public void run() {
        MediaCodec encoder = audioEncoder.getEncoder();
        // Capture counts as started once the encoder gives its config.
        EncoderOutput output = new EncoderOutput(encoder, streamBuffer, Frame.FrameType.AUDIO,
                new Runnable() {
                    @Override
                    public void run() {
                        Streamer.notifyCaptureState(listener, false, Streamer.CAPTURE_STATE.STARTED);
                    }
                });
        // One AAC frame's worth of samples per read.
        byte[] pcm = new byte[1024 * 2 * audioEncoder.channelCount];
        // Timestamps count from the capture's start on the monotonic clock, as the camera's do.
        long startUs = System.nanoTime() / 1000;
        try {
            while (!isInterrupted()) {
                int length = read(pcm);
                if (length <= 0) {
                    continue;
                }
                if (silence) {
                    Arrays.fill(pcm, 0, length, (byte) 0);
                }
                int index = encoder.dequeueInputBuffer(100_000);
                if (index >= 0) {
                    ByteBuffer input = encoder.getInputBuffer(index);
                    input.clear();
                    input.put(pcm, 0, length);
                    long timestampUs = startUs + samplesRead * 1_000_000L / audioEncoder.sampleRate;
                    encoder.queueInputBuffer(index, 0, length, timestampUs, 0);
                    samplesRead += length / 2 / audioEncoder.channelCount;
                }
                output.drain(0);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            // A stop interrupts first, so what fails while stopping is no capture failure.
            if (!isInterrupted()) {
                Log.e(TAG, "audio capture failed: " + e);
                Streamer.notifyCaptureState(listener, false, Streamer.CAPTURE_STATE.FAILED);
            }
        }
    }

    protected void release() {
        interrupt();
        try {
            join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
