/*
 * Builds a surface-input streamer from the builder's stored settings, creating only the encoders
 * the chosen mode needs. On success the encoders, context, listener and user agent go to the new
 * streamer; if any required encoder fails, the encoders already made are released and null is
 * returned.
 */
package com.dorsara.libstream;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class StreamerSurfaceBuilder extends StreamerBuilder {
    private static final String TAG = "BuilderSurface";

    @Override
    public StreamerSurface build() {
        // The no-argument form always asks for both audio and video.
        return build(Streamer.MODE.AUDIO_VIDEO);
    }

    /**
     * Returns null when verify() fails or an encoder can't be created. The mode decides which
     * encoders are made: VIDEO_ONLY skips audio and AUDIO_ONLY skips video, so the skipped encoder
     * stays null.
     */
    public StreamerSurface build(Streamer.MODE mode) {
        StreamerSurface streamer = null;

        boolean is_ok = true;

        StreamerSurface new_streamer = new StreamerSurface(mMaxBufferItems);
        if (verify()) {

            AudioEncoder audioEncoder = null;
            if (mode != Streamer.MODE.VIDEO_ONLY) {
                audioEncoder = createAudioEncoder();
                // An encoder object whose inner encoder is null also counts as a failure.
                if (audioEncoder == null || audioEncoder.getEncoder() == null) {
                    is_ok = false;
                    Log.e(TAG, "Build failed: can't create audio encoder");
                }
            }

            VideoEncoder videoEncoder = null;
            // Video is still attempted after an audio failure, so both failures get logged.
            if (mode != Streamer.MODE.AUDIO_ONLY) {
                videoEncoder = createVideoEncoder();
                if (videoEncoder == null || videoEncoder.getEncoder() == null) {
                    is_ok = false;
                    Log.e(TAG, "Build failed: can't create video encoder");
                }
            }

            if (is_ok) {
                new_streamer.setContext(mContext);
                new_streamer.setListener(mListener);
                new_streamer.setVideoEncoder(videoEncoder);
                new_streamer.setAudioEncoder(audioEncoder);
                new_streamer.setUserAgent(mUserAgent);
                setEncodingSetup(new_streamer);

            } else {
                // Null checks are needed because a skipped or failed encoder may be null here.
                if (audioEncoder != null) {
                    audioEncoder.release();
                }
                if (videoEncoder != null) {
                    videoEncoder.release();
                }
            }

            // For example, AUDIO_ONLY with a working audio encoder keeps is_ok true and returns a
            // streamer with a null video encoder.
            streamer = is_ok ? new_streamer : null;
        }

        return streamer;
    }
}
