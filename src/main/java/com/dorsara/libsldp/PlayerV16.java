/*
 * Plays a stream on older platforms by decoding video into a shared queue of ready frames and
 * releasing them against a clock driven by a TimeAnimator. Incoming buffers arrive through
 * playVideo and playAudio, which hand work to the handler thread where the renderers are built.
 * Renderer STARTED callbacks post polling runnables that wait until the buffered span reaches
 * mBufferingMs, then start the animator or audio track and report PLAYING. On each animator tick,
 * frames are paced by the audio clock in AUDIO_VIDEO or by elapsed animator time otherwise, and
 * starvation checks compare render positions with real elapsed time; in AUDIO_ONLY a periodic
 * handler runnable does those checks instead.
 */
package com.dorsara.libsldp;

import android.animation.TimeAnimator;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
class PlayerV16 extends Player {
    private final static String TAG = "PlayerV16";
    /**
     * Thread-safe queue handed to the VideoRenderer through setVideoOut; it holds decoded frames
     * waiting to be shown and is drained from the head by pushVideoFrame.
     */
    private Queue<RenderItem> mAvailableVideoBuffers = new ConcurrentLinkedQueue<>();
    /**
     * Gets its listener only once enough video is buffered; release ends it and sets it to null,
     * and the runnables check for null before using it.
     */
    private TimeAnimator mTimeAnimator = new TimeAnimator();
    /**
     * Re-posts itself until the buffered DTS span of the video stream reaches mBufferingMs. If the
     * state is no longer UPDATING_VIDEO or any needed object is null (for example after release),
     * it does nothing and polling stops.
     */
    private Runnable mMaybeStartVideo = new Runnable() {
        @Override
        public void run() {
            if (mState == SldpPlayer.PLAYBACK_STATE.UPDATING_VIDEO &&
                    mVideoStream != null &&
                    mVideoRenderer != null &&
                    mTimeAnimator != null) {
                // Buffered span in DTS: start 1000ms and end 3500ms give 2500ms, so with
                // mBufferingMs 2000 playback starts, while with 3000 it polls again.
                final long hasDuration = mVideoStream.endTs().dtsMs() -
                        mVideoStream.startTs().dtsMs();
                Log.d(TAG, String.format("Video cache %dms", hasDuration));
                if (hasDuration >= mBufferingMs) {
                    mTimeAnimator.setTimeListener(mVideoRenderRoutine);
                    mTimeAnimator.start();
                    // In AUDIO_VIDEO the track starts together with the animator, so the audio
                    // clock that paces video begins moving at the same moment.
                    if (mAudioTrack != null) mAudioTrack.play();
                    notifyOnStateChange(SldpPlayer.PLAYBACK_STATE.PLAYING, SldpPlayer.STATUS.SUCCESS);
                } else {
                    // Not enough buffered yet; polls again until the cache reaches mBufferingMs.
                    getHandler().postDelayed(mMaybeStartVideo, C.START_CACHE_LVL_CHECK_TIME);
                }
            }
        }
    };
    /**
     * Offset of the last frame taken from the queue, relative to mRenderStartPtsMs;
     * verifyStarvation compares it with the real time elapsed.
     */
    private long mVideoRenderPtsMs;
    /**
     * Last audio clock value read in ms; set on each animator tick in AUDIO_VIDEO, or by
     * mAudioStarvationWatch in AUDIO_ONLY.
     */
    private long mAudioRenderPositionMs;
    /**
     * Runs on every animator frame; it picks the reference clock, releases due frames and then
     * runs the starvation checks.
     */
    private TimeAnimator.TimeListener mVideoRenderRoutine = new TimeAnimator.TimeListener() {
        @Override
        public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
            if (mMode == SldpPlayer.MODE.AUDIO_VIDEO) {
                if (mAudioRenderer == null)
                    return;
                // -1 means the audio clock is not yet available, so no video is pushed on this
                // tick.
                final long currentAudioTimeMs = ((AudioRenderer) mAudioRenderer).getAudioTimeMs();
                if (currentAudioTimeMs == -1)
                    return;
                pushVideo(currentAudioTimeMs);
                mAudioRenderPositionMs = currentAudioTimeMs;
            } else {
                // Without audio, the animator's totalTime since start is the playback clock, so a
                // frame 40ms after the start PTS is shown once 40ms have passed.
                pushVideo(totalTime);
            }
            updateRenderRealTime();
            verifyStarvation();
        }
    };

    PlayerV16(Handler handler) {
        super(handler);
    }

    @Override
    void release() {
        // The cleanup runnable is passed to the base release; the animator is ended first so that
        // no later tick reaches renderers that are being released.
        release(new Runnable() {
            @Override
            public void run() {
                if (mTimeAnimator != null) {
                    mTimeAnimator.end();
                    mTimeAnimator = null;
                }
                releaseVideoRenderer();
                releaseAudioRenderer();
            }
        });
    }

    @Override
    void playVideo(final StreamBuffer buffer) {
        if (mMode == SldpPlayer.MODE.AUDIO_ONLY) {
            Log.e(TAG, String.format("Ignore %s %s %s", buffer.getStream(), buffer.getType(), mMode));
            buffer.cancel();
        } else {
            Log.d(TAG, String.format("Play %s %s %s", buffer.getStream(), buffer.getType(), mMode));
            if (mVideoStream != null) {
                if (mVideoRenderer != null && mVideoRenderer.isAdaptive()) {
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again on the handler, because release may have run between
                            // posting and running.
                            if (mVideoRenderer != null && mTimeAnimator != null) {
                                mVideoRenderer.switchTo(buffer);
                                mVideoStream = buffer;
                                notifyOnStateChange(SldpPlayer.PLAYBACK_STATE.UPDATING_VIDEO,
                                        SldpPlayer.STATUS.SUCCESS);
                            }
                        }
                    });
                } else {
                    Log.e(TAG, String.format("Ignore switch to %s", buffer.getStream()));
                    buffer.cancel();
                }
            } else {
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        mVideoStream = buffer;
                        // Sets the PTS origin that frame offsets, the audio start gate and the
                        // starvation positions are measured from.
                        mRenderStartPtsMs = mVideoStream.startTs().ptsMs();
                        startVideoRenderer();
                        notifyOnStateChange(SldpPlayer.PLAYBACK_STATE.UPDATING_VIDEO,
                                SldpPlayer.STATUS.SUCCESS);
                    }
                });
            }
        }
    }

    @Override
    void playLowestVideo(StreamBuffer buffer) {
    }

    /**
     * Parses codec data from the stream's extradata and fails with CODEC_ERROR if that is
     * impossible. Otherwise it builds a renderer that outputs frames into mAvailableVideoBuffers,
     * then prepares and starts it; an exception from either step is reported as CODEC_ERROR with
     * its message.
     */
    private void startVideoRenderer() {
        CodecData codecData = CodecData.
                parseSeqHeader(mVideoStream.getMimeType(), mVideoStream.getExtradata());
        if (codecData == null) {
            notifyOnStateChange(SldpPlayer.PLAYBACK_STATE.FAILED, SldpPlayer.STATUS.CODEC_ERROR, "Can't parse video sequence header");
            return;
        }
        mVideoRenderer = new VideoRenderer();
        mVideoRenderer.setListener(this);
        mVideoRenderer.setStreamBuffer(mVideoStream);
        mVideoRenderer.setMaxVideoSize(mMaxWidth, mMaxHeight);
        mVideoRenderer.setCodecData(codecData);
        mVideoRenderer.setSurface(mSurface);
        ((VideoRenderer) mVideoRenderer).setVideoOut(mAvailableVideoBuffers);

        try {
            mVideoRenderer.prepare();
            mVideoRenderer.start();
        } catch (Exception e) {
            notifyOnStateChange(SldpPlayer.PLAYBACK_STATE.FAILED, SldpPlayer.STATUS.CODEC_ERROR, e.getMessage());
        }
    }

    @Override
    public void onVideoRenderStateChanged(RENDER_STATE state) {
        mVideoRenderState = state;
        switch (state) {
            case STARTED:
                // Only VIDEO_ONLY starts the buffering poll here; in AUDIO_VIDEO the audio STARTED
                // callback posts it instead, since the audio clock paces video.
                switch (mMode) {
                    case VIDEO_ONLY:
                        getHandler().post(mMaybeStartVideo);
                        break;
                }
                break;
            case FAILED:
                notifyOnStateChange(SldpPlayer.PLAYBACK_STATE.FAILED, SldpPlayer.STATUS.CODEC_ERROR);
                break;
        }
    }

    /**
     * Keeps looping while pushVideoFrame reports a dropped late frame, so several stale frames can
     * be discarded in one tick; it stops after one rendered frame, a frame not yet due, or an
     * empty queue.
     */
    private void pushVideo(long totalTimeMs) {
        while (!pushVideoFrame(totalTimeMs)) {
            // finish on empty or not yet consumed frame
        }
    }

    private boolean pushVideoFrame(long totalTimeMs) {
        boolean finished = true;
        final RenderItem frame;

        if ((frame = mAvailableVideoBuffers.peek()) != null) {
            // A negative delta means the frame is late: PTS 5000, start 1000 and clock 4200 give
            // -200, that is 200ms late.
            final long deltaMs = frame.presentationTimeMs - mRenderStartPtsMs - totalTimeMs;

            // Later than the drift tolerance with audio present: drop without rendering and keep
            // looping to catch up.
            if (deltaMs < -C.DRIFT_TOLERANCE && mMode == SldpPlayer.MODE.AUDIO_VIDEO) {
                Log.d(TAG, "Drift=" + deltaMs + "ms presentationTimeMs=" + frame.presentationTimeMs);
                releaseOutputBuffer(frame, false);
                finished = false;
            } else if (frame.presentationTimeMs - mRenderStartPtsMs < totalTimeMs) {
                releaseOutputBuffer(frame, true);
            }
        }

        return finished;
    }

    /**
     * Removes the queue head, so the caller must pass the frame it just peeked; it returns the
     * frame to the renderer, shown only if render is true, and records the frame's offset.
     */
    private void releaseOutputBuffer(RenderItem frame, boolean render) {
        mAvailableVideoBuffers.remove();
        ((VideoRenderer) mVideoRenderer).releaseBuffer(frame, render);
        mVideoRenderPtsMs = frame.presentationTimeMs - mRenderStartPtsMs;
    }

    @Override
    void playAudio(final StreamBuffer buffer) {
        if (mMode == SldpPlayer.MODE.VIDEO_ONLY) {
            Log.e(TAG, String.format("Ignore %s %s %s", buffer.getStream(), buffer.getType(), mMode));
            buffer.cancel();
        } else {
            Log.d(TAG, String.format("Play %s %s %s", buffer.getStream(), buffer.getType(), mMode));
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    mAudioStream = buffer;
                    switch (mMode) {
                        case AUDIO_ONLY:
                            startAudioRenderer();
                            break;
                        case AUDIO_VIDEO:
                            maybeStartAudioRenderer();
                            break;
                    }
                }
            });
        }
    }

    /**
     * Re-posts itself every 100ms until the first video buffer has moved mRenderStartPtsMs off -1,
     * so audio starts only after the video origin is known.
     */
    private void maybeStartAudioRenderer() {
        if (mRenderStartPtsMs != -1) {
            startAudioRenderer();
        } else {
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    maybeStartAudioRenderer();
                }
            }, 100);
        }
    }

    @Override
    void startAudioRenderer() {
        mAudioRenderer = new AudioRenderer();
        initAndRunAudioRenderer();
    }

    @Override
    public void onAudioRenderStateChanged(RENDER_STATE state) {
        mAudioRenderState = state;
        // STARTED posts the start poll for the mode; in AUDIO_VIDEO that is the video poll, which
        // also plays the track. INITIALIZED captures the AudioTrack that those runnables call play
        // on.
        switch (state) {
            case STARTED:
                switch (mMode) {
                    case AUDIO_ONLY:
                        getHandler().post(mMaybeStartAudio);
                        break;
                    case AUDIO_VIDEO:
                        getHandler().post(mMaybeStartVideo);
                        break;
                }
                break;
            case FAILED:
                notifyOnStateChange(SldpPlayer.PLAYBACK_STATE.FAILED, SldpPlayer.STATUS.CODEC_ERROR,
                        mAudioRenderer != null ? mAudioRenderer.getErrorMessage() : "");
                break;
            case INITIALIZED:
                if (mAudioRenderer != null) mAudioTrack = mAudioRenderer.getAudioTrack();
                break;
        }
    }

    @Override
    void verifyStarvation() {
        // Real time elapsed since rendering began, taken from the base timestamps that
        // updateRenderRealTime refreshes.
        final long executionTimeMs = TimeUnit.NANOSECONDS.toMillis(mRenderRealTimeNs - mRenderStartRealTimeNs);
        if (mAudioStream != null) {
            final long deltaTimeMs = mAudioRenderPositionMs - executionTimeMs;
            // Starvation means real time ran ahead of the position by more than mThresholdMs: with
            // 5000ms elapsed, audio at 3500 and a threshold of 1000, 5000 > 4500 reports NO_DATA.
            if (executionTimeMs > mAudioRenderPositionMs + mThresholdMs) {
                Log.e(TAG, String.format(Locale.ENGLISH, "No audio data %dms", deltaTimeMs));
                notifyStarvation();
            }
        }
        if (mVideoStream != null) {
            final long deltaTimeMs = mVideoRenderPtsMs - executionTimeMs;
            if (executionTimeMs > mVideoRenderPtsMs + mThresholdMs) {
                Log.e(TAG, String.format(Locale.ENGLISH, "No video data %dms", deltaTimeMs));
                notifyStarvation();
            }
        }
    }

    /**
     * The state check reports FAILED only once, even when both streams starve or later ticks see
     * it again.
     */
    private void notifyStarvation() {
        if (mState != SldpPlayer.PLAYBACK_STATE.FAILED) {
            notifyOnStateChange(SldpPlayer.PLAYBACK_STATE.FAILED, SldpPlayer.STATUS.NO_DATA);
        }
    }

    /**
     * AUDIO_ONLY start gate: it needs the BUFFERING state and the track captured at INITIALIZED,
     * then plays once the buffered DTS span reaches mBufferingMs.
     */
    private Runnable mMaybeStartAudio = new Runnable() {
        @Override
        public void run() {
            if (mState == SldpPlayer.PLAYBACK_STATE.BUFFERING &&
                    mAudioStream != null &&
                    mAudioRenderer != null &&
                    mAudioTrack != null) {
                final long hasDuration = mAudioStream.endTs().dtsMs() -
                        mAudioStream.startTs().dtsMs();
                Log.d(TAG, String.format("Audio cache %dms", hasDuration));
                if (hasDuration >= mBufferingMs) {
                    mAudioTrack.play();
                    notifyOnStateChange(SldpPlayer.PLAYBACK_STATE.PLAYING, SldpPlayer.STATUS.SUCCESS);
                    // In AUDIO_ONLY mode no animator runs, so this loop does the starvation checks.
                    getHandler().postDelayed(mAudioStarvationWatch, C.WATCH_STARVATION_INTERVAL);
                } else {
                    getHandler().postDelayed(mMaybeStartAudio, C.START_CACHE_LVL_CHECK_TIME);
                }
            }
        }
    };

    /**
     * Repeats every WATCH_STARVATION_INTERVAL, reading the audio clock as the render position, and
     * stops rescheduling once mAudioRenderer is null.
     */
    private Runnable mAudioStarvationWatch = new Runnable() {
        @Override
        public void run() {
            if (mAudioRenderer != null) {
                mAudioRenderPositionMs = ((AudioRenderer) mAudioRenderer).getAudioTimeMs();
                updateRenderRealTime();
                verifyStarvation();
                getHandler().postDelayed(mAudioStarvationWatch, C.WATCH_STARVATION_INTERVAL);
            }
        }
    };

}
