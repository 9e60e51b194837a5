/*
 * Plays a stream on newer platforms through a MediaSync, which holds the shared playback clock and
 * outputs video to the display surface. The video renderer decodes into an input surface made by
 * the sync, the audio renderer is given the sync, and audio buffers the sync has consumed come
 * back through its callback to be released. Buffers from playVideo and playAudio are handled on
 * the handler thread; in AUDIO_VIDEO audio starts only when both streams exist, and its STARTED
 * callback polls buffered video before starting the video renderer, whose STARTED sets speed 1 and
 * reports PLAYING. A periodic progress runnable then reads the sync timestamp to set buffer levels
 * and check for starvation.
 */
package com.dorsara.libsldp;

import android.annotation.TargetApi;
import android.media.MediaSync;
import android.media.MediaTimestamp;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

@TargetApi(Build.VERSION_CODES.M)
class PlayerV23 extends Player {
    private final static String TAG = "PlayerV23";
    /**
     * Created with the player; release sets it to null, after which playVideo and playAudio throw
     * IllegalStateException.
     */
    private MediaSync mSync = new MediaSync();
    private Surface mInputSurface;
    private long mRenderPositionMs;
    /**
     * Anchor media time of the first timestamp read, -1 until then; render position is measured
     * from it.
     */
    private long mStartMediaTimeUs = -1;

    PlayerV23(Handler handler) {
        super(handler);
        // Each audio buffer the sync has consumed is returned to the audio renderer by its id.
        mSync.setCallback(new MediaSync.Callback() {
            @Override
            public void onAudioBufferConsumed(@NonNull MediaSync sync, @NonNull ByteBuffer audioBuffer, int bufferId) {
                ((AudioRendererV23) mAudioRenderer).releaseBuffer(bufferId);
            }
        }, null);

        mSync.setOnErrorListener(new MediaSync.OnErrorListener() {
            @Override
            public void onError(@NonNull MediaSync mediaSync, int what, int extra) {
                Log.e(TAG, "MediaSync.OnError: " + what);
            }
        }, getHandler());
    }

    @Override
    void release() {
        release(new Runnable() {
            @Override
            public void run() {
                // Renderers are released first, then the input surface, then the sync is stopped
                // at speed 0 and released.
                releaseVideoRenderer();
                releaseAudioRenderer();

                if (mInputSurface != null) mInputSurface.release();

                if (mSync != null) {
                    mSync.setPlaybackParams(new PlaybackParams().setSpeed(0.0f));
                    mSync.release();
                    mSync = null;
                }

                mVideoStream = mAudioStream = null;

                Log.d(TAG, "release completed");
            }
        });
    }

    @Override
    void playLowestVideo(StreamBuffer buffer) {
        if (mMode == SldpPlayer.MODE.AUDIO_ONLY) {
            Log.v(TAG, "Ignore video stream");
            return;
        }
    }

    @Override
    void playVideo(final StreamBuffer buffer) {
        if (mSync == null) {
            throw new IllegalStateException();
        }

        if (mMode == SldpPlayer.MODE.AUDIO_ONLY) {
            Log.v(TAG, "Ignore video stream");
        } else {
            Log.d(TAG, "playVideo: " + buffer.getStream());
            notifyOnStateChange(SldpPlayer.PLAYBACK_STATE.UPDATING_VIDEO, SldpPlayer.STATUS.SUCCESS);

            if (mVideoStream != null) {
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (mVideoRenderer != null && mVideoRenderer.isAdaptive()) {
                            mVideoRenderer.switchTo(buffer);
                            mVideoStream = buffer;
                        }
                    }
                });
            } else {
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        playVideoInternal(buffer);
                    }
                });
            }
        }
    }


    /**
     * Polls until a renderer exists and the buffered DTS span reaches mBufferingMs, then starts
     * the renderer; its STARTED callback then calls startPlayback.
     */
    private Runnable mMaybeStartVideo = new Runnable() {
        @Override
        public void run() {
            if (mVideoRenderer == null) {
                getHandler().postDelayed(mMaybeStartVideo, C.START_CACHE_LVL_CHECK_TIME);
            } else {
                final long hasDuration = mVideoStream.endTs().dtsMs() - mVideoStream.startTs().dtsMs();
                Log.d(TAG, "hasDuration(ms.)=" + hasDuration + " buffering(ms.)=" + mBufferingMs);
                if (hasDuration >= mBufferingMs) {
                    mVideoRenderer.start();
                } else {
                    getHandler().postDelayed(mMaybeStartVideo, C.START_CACHE_LVL_CHECK_TIME);
                }
            }
        }
    };

    /**
     * The PTS origin is set only for the first buffer. In AUDIO_VIDEO, audio starts here if it
     * already arrived, otherwise playAudioInternal starts it, so the two streams may arrive in
     * either order.
     */
    void playVideoInternal(StreamBuffer buffer) {
        Log.d(TAG, "playVideoInternal:" + buffer.getStream());
        if (mVideoStream == null) {
            mRenderStartPtsMs = buffer.startTs().ptsMs();
        }
        mVideoStream = buffer;
        prepareVideoRenderer();
        switch (mMode) {
            case VIDEO_ONLY:
                getHandler().post(mMaybeStartVideo);
                break;
            case AUDIO_VIDEO:
                if (mAudioStream != null) startAudioRenderer();
                break;
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * The sync gets the display surface and the renderer decodes into the sync's input surface, so
     * frames reach the screen through the sync. The renderer is only prepared here;
     * mMaybeStartVideo starts it.
     */
    void prepareVideoRenderer() {
        CodecData codecData = CodecData.parseSeqHeader(mVideoStream.getMimeType(), mVideoStream.getExtradata());
        if (codecData == null) {
            notifyOnStateChange(SldpPlayer.PLAYBACK_STATE.FAILED, SldpPlayer.STATUS.CODEC_ERROR, "Can't parse video sequence header");
            return;
        }

        mSync.setSurface(mSurface);
        mInputSurface = mSync.createInputSurface();

        mVideoRenderer = new VideoRendererV23();
        mVideoRenderer.setListener(this);
        mVideoRenderer.setStreamBuffer(mVideoStream);
        mVideoRenderer.setMaxVideoSize(mMaxWidth, mMaxHeight);
        mVideoRenderer.setCodecData(codecData);
        mVideoRenderer.setSurface(mInputSurface);

        try {
            mVideoRenderer.prepare();
        } catch (Exception e) {
            notifyOnStateChange(SldpPlayer.PLAYBACK_STATE.FAILED, SldpPlayer.STATUS.CODEC_ERROR, e.getMessage());
        }
    }

    @Override
    void startAudioRenderer() {
        mAudioRenderer = new AudioRendererV23();
        ((AudioRendererV23) mAudioRenderer).setMediaSync(mSync);
        initAndRunAudioRenderer();
    }

    @Override
    void playAudio(final StreamBuffer buffer) {
        if (mSync == null) {
            throw new IllegalStateException();
        }

        if (mMode == SldpPlayer.MODE.VIDEO_ONLY) {
            Log.v(TAG, "Ignore audio stream");
        } else {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    playAudioInternal(buffer);
                }
            });
        }
    }

    void playAudioInternal(StreamBuffer buffer) {
        mAudioStream = buffer;
        switch (mMode) {
            case AUDIO_ONLY:
                startAudioRenderer();
                break;
            case AUDIO_VIDEO:
                if (mVideoStream != null) startAudioRenderer();
                break;
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Speed 1 starts the sync clock; the progress watch begins with it.
     */
    private void startPlayback() {
        mSync.setPlaybackParams(new PlaybackParams().setSpeed(1.f));
        notifyOnStateChange(SldpPlayer.PLAYBACK_STATE.PLAYING, SldpPlayer.STATUS.SUCCESS);
        getHandler().post(mProgressWatch);
    }

    @Override
    public void onVideoRenderStateChanged(RENDER_STATE state) {
        mVideoRenderState = state;
        // Video STARTED always begins playback; in AUDIO_VIDEO it follows audio STARTED, the
        // buffering poll and the video start.
        switch (state) {
            case STARTED:
                startPlayback();
                break;
        }
    }

    @Override
    public void onAudioRenderStateChanged(RENDER_STATE state) {
        mAudioRenderState = state;
        switch (state) {
            case STARTED:
                switch (mMode) {
                    case AUDIO_ONLY:
                        startPlayback();
                        break;
                    case AUDIO_VIDEO:
                        getHandler().post(mMaybeStartVideo);
                        break;
                    default:
                        throw new IllegalStateException();
                }
                break;
            case INITIALIZED:
                if (mAudioRenderer != null) {
                    mAudioTrack = mAudioRenderer.getAudioTrack();
                }
        }
    }

    /**
     * Polls every 100ms until the sync has a timestamp, then every 1000ms, and stops once release
     * sets mSync to null. Anchors of 2,000,000 and 5,500,000µs give a position of 3500ms; each
     * decoder buffer level is the consumed ms minus that position.
     */
    private Runnable mProgressWatch = new Runnable() {
        @Override
        public void run() {
            if (mSync != null) {
                final MediaTimestamp timestamp = mSync.getTimestamp();
                if (timestamp != null) {
                    if (mStartMediaTimeUs == -1) mStartMediaTimeUs = timestamp.getAnchorMediaTimeUs();
                    mRenderPositionMs = TimeUnit.MICROSECONDS.toMillis(timestamp.getAnchorMediaTimeUs() - mStartMediaTimeUs);
                    if (mVideoRenderer != null && mVideoStream != null) {
                        final long consumedMs = ((VideoRendererV23) mVideoRenderer).getConsumedMs();
                        mVideoStream.metrics().setDecoderBufferLvl(consumedMs - mRenderPositionMs);
                    }
                    if (mAudioRenderer != null && mAudioStream != null) {
                        final long consumedMs = mAudioRenderer.getConsumedMs();
                        mAudioStream.metrics().setDecoderBufferLvl(consumedMs - mRenderPositionMs);
                    }
                    updateRenderRealTime();
                    verifyStarvation();
                }
                getHandler().postDelayed(mProgressWatch, timestamp == null ? 100 : 1000);
            }
        }
    };

    @Override
    void verifyStarvation() {
        // Compares the position with real elapsed time in either direction: position 3000, elapsed
        // 4500 and threshold 1000 give 1500 > 1000, so starvation is signalled on the audio
        // stream, or on the video stream if there is no audio, and BUFFERING is reported.
        if (Math.abs(mRenderPositionMs - TimeUnit.NANOSECONDS.toMillis(mRenderRealTimeNs - mRenderStartRealTimeNs))
                > mThresholdMs) {
            if (mAudioStream != null) {
                mAudioStream.signalStarvation();
            } else if (mVideoStream != null) {
                mVideoStream.signalStarvation();
            }
            notifyOnStateChange(SldpPlayer.PLAYBACK_STATE.BUFFERING, SldpPlayer.STATUS.SUCCESS);
        }
    }
}
