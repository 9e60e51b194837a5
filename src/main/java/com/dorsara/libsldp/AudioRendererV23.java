/*
 * Lets a MediaSync play the decoded audio. onOutputFormat builds a minimum-size track and hands it
 * to the sync, and onOutputBuffer queues each buffer without releasing it. releaseBuffer gives the
 * decoder buffer back once the sync is done with it.
 */
package com.dorsara.libsldp;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaSync;
import android.os.Build;

import java.nio.ByteBuffer;

/**
 * Hands the decoded audio to a MediaSync, which plays it and gives each buffer back through
 * releaseBuffer.
 */
@TargetApi(Build.VERSION_CODES.M)
class AudioRendererV23 extends AudioRendererBase {
    private MediaSync mSync;

    void setMediaSync(MediaSync sync) {
        mSync = sync;
    }

    @Override
    void onOutputFormat(MediaFormat format) {
        int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int channelMask = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 1
                ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT,
                AudioTrack.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT), AudioTrack.MODE_STREAM);
        // mSync must already be set through setMediaSync when the first output format arrives.
        mSync.setAudioTrack(mAudioTrack);
    }

    @Override
    void onOutputBuffer(int index, ByteBuffer buffer, MediaCodec.BufferInfo info) {
        buffer.position(info.offset);
        // Position and limit bound the valid bytes, so the sync reads exactly info.size bytes; the
        // decoder index goes along as the buffer id.
        buffer.limit(info.offset + info.size);
        mSync.queueAudio(buffer, index, info.presentationTimeUs);
    }

    void releaseBuffer(int bufferId) {
        mDecoder.releaseOutputBuffer(bufferId, false);
    }
}
