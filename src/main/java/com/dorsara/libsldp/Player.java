/*
 * Abstract base for the playback engines: it holds the playback settings, the audio and video
 * renderer threads and their streams, and forwards playback state changes to a PlayerListener.
 * Subclasses supply the play, starvation and release logic. The shared helpers configure and start
 * the audio renderer, stop renderer threads, and run a final release task on the player's handler.
 */
package com.dorsara.libsldp;

import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;

abstract class Player implements RendererListener {
    private static final String TAG = "Player";
    SldpPlayer.MODE mMode = SldpPlayer.MODE.AUDIO_VIDEO;
    RENDER_STATE mAudioRenderState = RENDER_STATE.FAILED;
    RENDER_STATE mVideoRenderState = RENDER_STATE.FAILED;

    SldpPlayer.PLAYBACK_STATE mState = SldpPlayer.PLAYBACK_STATE.BUFFERING;
    private Handler mHandler;
    Surface mSurface;
    VideoRendererBase mVideoRenderer;
    AudioRendererBase mAudioRenderer;
    AudioTrack mAudioTrack;
    /**
     * Buffering and threshold values are in milliseconds.
     */
    int mBufferingMs = 1000;
    int mThresholdMs  = 1000;
    int mMaxWidth = 3840;
    int mMaxHeight = 2160;
    static final float GAIN_MAX = 1.0f;
    private float mGain = GAIN_MAX;

    long mRenderRealTimeNs;
    /**
     * -1 means rendering has not started yet; updateRenderRealTime and subclasses fill these in.
     */
    long mRenderStartRealTimeNs = -1;
    long mRenderStartPtsMs = -1; // start PTS
    StreamBuffer mAudioStream;
    StreamBuffer mVideoStream;

    private SldpPlayer.PlayerListener mListener;

    /**
     * A handler is required, since release and the renderers' listener callbacks go through it.
     */
    Player(Handler handler) {
        if (handler == null) {
            throw new IllegalArgumentException();
        }
        mHandler = handler;
    }

    @Override
    public Handler getHandler() {
        return mHandler;
    }

    void setSurface(Surface surface) {
        mSurface = surface;
    }

    /**
     * Drops all pending callbacks and messages, then blocks until the runnable has run on the
     * handler's thread. It must be called from another thread, or get() would wait for a task that
     * can only run after it returns. Interruption or a failure in the runnable just ends the wait.
     */
    void release(Runnable runnable) {
        Log.v(TAG, "release");
        getHandler().removeCallbacksAndMessages(null);
        Log.v(TAG, "post release Runnable");

        RunnableFuture<Void> runnableTask = new FutureTask<>(runnable, null);
        getHandler().post(runnableTask);
        try {
            runnableTask.get();
            Log.v(TAG, "release Runnable completed");
        } catch (InterruptedException | ExecutionException ignored) {
        }
    }

    /**
     * Interrupts the renderer thread and waits for it to finish. If the waiting thread is
     * interrupted, its flag is restored and the field is still cleared.
     */
    void releaseVideoRenderer() {
        if (mVideoRenderer != null) {
            Log.v(TAG, "stop videoRenderer");
            try {
                mVideoRenderer.interrupt();
                mVideoRenderer.join(); // rendering thread is released now
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                mVideoRenderer = null;
            }
            Log.v(TAG, "videoRenderer stopped");
        }
    }

    void releaseAudioRenderer() {
        if (mAudioRenderer != null) {
            Log.v(TAG, "stop audioRenderer");
            try {
                mAudioRenderer.interrupt();
                mAudioRenderer.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                mAudioRenderer = null;
            }
            Log.v(TAG, "audioRenderer stopped");
        }
    }

    void setListener(SldpPlayer.PlayerListener listener) {
        mListener = listener;
    }

    void notifyOnStateChange(final SldpPlayer.PLAYBACK_STATE state, final SldpPlayer.STATUS status) {
        notifyOnStateChange(state, status, "");
    }

    /**
     * The listener is called on its own handler. mState is updated only when a listener with a
     * handler is set.
     */
    void notifyOnStateChange(final SldpPlayer.PLAYBACK_STATE state, final SldpPlayer.STATUS status, final String detailMessage) {
        Log.d(TAG, String.format("onPlaybackStateChanged: state=%s status=%s", state, status));
        if (mListener != null) {
            final Handler handler = mListener.getHandler();
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onPlaybackStateChanged(state, status, detailMessage);
                    }
                });
                mState = state;
            }
        }
    }

    /**
     * The first call fixes the start time; every call refreshes the current render time.
     */
    void updateRenderRealTime() {
        if (mRenderStartRealTimeNs == -1) {
            mRenderStartRealTimeNs = System.nanoTime();
        }
        mRenderRealTimeNs = System.nanoTime();
    }

    abstract void playVideo(StreamBuffer videoStream);

    abstract void playAudio(StreamBuffer audioStream);

    void setMode(final SldpPlayer.MODE mode) {
        mMode = mode;
    }

    void setBuffering(final int bufferingMs) {
        mBufferingMs = bufferingMs;
    }

    /**
     * Example: a threshold of 2000 is stored as 2100.
     */
    void setThreshold(final int thresholdMs) {
        // a 100 ms margin is added to the requested threshold
        mThresholdMs = thresholdMs + 100;
    }

    void setMaxVideoSize(final SldpPlayer.Size size) {
        mMaxWidth = size.width;
        mMaxHeight = size.height;
    }

    /**
     * Before Lollipop, both stereo channels get the same gain. The stored gain changes only when
     * the track reports SUCCESS, and with no track the call has no effect.
     */
    void setVolume(final float gain) {
        if (mAudioTrack != null) {
            final int result;
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                result = mAudioTrack.setStereoVolume(gain, gain);
            } else {
                result = mAudioTrack.setVolume(gain);
            }
            if (result == AudioTrack.SUCCESS) {
                mGain = gain;
            }
        }
    }

    float getVolume() {
        return mGain;
    }

    /**
     * Requires mAudioStream and mAudioRenderer to be set. The renderer is fully configured before
     * prepare and start, and a header that fails to parse or any exception is reported as FAILED
     * with CODEC_ERROR.
     */
    void initAndRunAudioRenderer() {
        CodecData codecData = CodecData.parseSeqHeader(mAudioStream.getMimeType(), mAudioStream.getExtradata());
        if (codecData == null) {
            notifyOnStateChange(SldpPlayer.PLAYBACK_STATE.FAILED, SldpPlayer.STATUS.CODEC_ERROR, "Can't parse audio sequence header");
        } else {
            mAudioRenderer.setListener(this);
            mAudioRenderer.setStreamBuffer(mAudioStream);
            mAudioRenderer.setCodecData(codecData);
            mAudioRenderer.setStartPts(mRenderStartPtsMs);
            mAudioRenderer.setBuffering(mBufferingMs);
            try {
                mAudioRenderer.prepare();
                mAudioRenderer.start();
            } catch (Exception e) {
                notifyOnStateChange(SldpPlayer.PLAYBACK_STATE.FAILED, SldpPlayer.STATUS.CODEC_ERROR, e.getMessage());
            }
        }
    }

    abstract void playLowestVideo(StreamBuffer videoStream);

    boolean isAdaptive() {
        return (mVideoRenderer != null && mVideoRenderer.isAdaptive());
    }

    abstract void verifyStarvation();

    abstract void startAudioRenderer();

    abstract void release();
}
