/*
 * Plays decoded 16-bit PCM through a stream-mode AudioTrack and reports how far playback has gone.
 * onOutputFormat sizes and builds the track when the base class first sees a format.
 * onOutputBuffer copies each decoded buffer into the track, and getAudioTimeMs reads the track's
 * head from another thread.
 */
package com.dorsara.libsldp;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * Plays the decoded audio through an AudioTrack built from the decoder's output format; the
 * track's playback head is the audio clock.
 */
class AudioRenderer extends AudioRendererBase {
    private int mSampleRate;
    private volatile long mFirstPtsMs = -1;

    @Override
    void onOutputFormat(MediaFormat format) {
        mSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        int channelMask = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        // The buffer holds at least the buffering time, and never less than 100 ms. At 44100 Hz
        // stereo with 500 ms buffering that is 44100*2*2*500/1000 = 88200 bytes; with 0 ms it is
        // 17640.
        int bufferSize = Math.max(
                AudioTrack.getMinBufferSize(mSampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT),
                mSampleRate * channels * 2 * Math.max(mBufferingMs, 100) / 1000);
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mSampleRate, channelMask,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
    }

    @Override
    void onOutputBuffer(int index, ByteBuffer buffer, MediaCodec.BufferInfo info) {
        if (mFirstPtsMs == -1) {
            // The first decoded pts anchors the clock.
            mFirstPtsMs = info.presentationTimeUs / 1000;
        }
        byte[] pcm = new byte[info.size];
        buffer.position(info.offset);
        buffer.get(pcm);
        // The PCM is copied out first, so the decoder buffer goes back before the blocking write.
        mDecoder.releaseOutputBuffer(index, false);
        mAudioTrack.write(pcm, 0, pcm.length);
    }

    /**
     * Milliseconds of audio played, counted from the start pts; -1 until the track plays.
     */
    long getAudioTimeMs() {
        AudioTrack track = mAudioTrack;
        if (track == null || mFirstPtsMs == -1 || track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            return -1;
        }
        // The head is an unsigned 32-bit frame count, so 44100 frames at 44100 Hz give 1000 ms.
        // With a first pts of 5000 and a start pts of 4000, the result is 2000.
        long playedMs = (track.getPlaybackHeadPosition() & 0xFFFFFFFFL) * 1000 / mSampleRate;
        return mFirstPtsMs - Math.max(mStartPtsMs, 0) + playedMs;
    }
}
