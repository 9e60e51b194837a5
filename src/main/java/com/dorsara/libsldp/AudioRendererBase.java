/*
 * Decodes one compressed audio stream on a dedicated thread. After the setters and prepare(),
 * run() loops: it empties the decoder's output into the subclass, takes the next StreamBuffer item
 * by message index, drops items before the start pts and queues the rest as decoder input. State
 * changes reach the listener through its Handler. Whether the loop ends by interrupt or by error,
 * release() then frees the decoder, the track and the stream buffer.
 */
package com.dorsara.libsldp;

import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

/**
 * Feeds one audio decoder from a StreamBuffer on its own thread and hands the decoded output to
 * the subclass, which plays it.
 */
abstract class AudioRendererBase extends Thread {
    private static final String TAG = "AudioRendererBase";

    private RendererListener mListener;
    private StreamBuffer mStreamBuffer;
    CodecData mCodecData;
    /**
     * -1 means no start pts: no item is dropped, and times count from 0.
     */
    long mStartPtsMs = -1;
    int mBufferingMs;
    MediaCodec mDecoder;
    AudioTrack mAudioTrack;
    private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    /**
     * Index of the next message to ask the stream buffer for.
     */
    private long mMessageIndex;
    /**
     * An item fetched but not yet queued, kept across turns while no input buffer is free.
     */
    private BufferItem mCurrentItem;
    private volatile long mConsumedMs;
    private String mErrorMessage = "";
    private boolean mStarted;

    /**
     * The decoder's output format is known: the subclass builds its track from it.
     */
    abstract void onOutputFormat(MediaFormat format);

    /**
     * One decoded buffer; the subclass releases it when it is done with it.
     */
    abstract void onOutputBuffer(int index, ByteBuffer buffer, MediaCodec.BufferInfo info);

    void setListener(RendererListener listener) {
        mListener = listener;
    }

    void setStreamBuffer(StreamBuffer streamBuffer) {
        mStreamBuffer = streamBuffer;
    }

    void setCodecData(CodecData codecData) {
        mCodecData = codecData;
    }

    void setStartPts(long startPtsMs) {
        mStartPtsMs = startPtsMs;
    }

    void setBuffering(int bufferingMs) {
        mBufferingMs = bufferingMs;
    }

    AudioTrack getAudioTrack() {
        return mAudioTrack;
    }

    String getErrorMessage() {
        return mErrorMessage;
    }

    /**
     * Presentation time of the last frame handed to the decoder, from the start pts.
     */
    long getConsumedMs() {
        return mConsumedMs;
    }

    /**
     * The listener is called on its Handler's thread, not on the renderer's. With no listener or
     * no Handler, the change is only logged.
     */
    void notifyOnStateChange(final RENDER_STATE state) {
        Log.d(TAG, String.format("onAudioRenderStateChanged: state=%s", state));
        if (mListener != null) {
            Handler handler = mListener.getHandler();
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onAudioRenderStateChanged(state);
                    }
                });
            }
        }
    }

    /**
     * Must run before start(): it creates, configures and starts the decoder.
     */
    void prepare() throws IOException {
        // MIME type, sample rate and channel count come from the CodecData, which keeps its
        // defaults of 44100 Hz and 2 channels for MP3.
        mDecoder = MediaCodec.createDecoderByType(mCodecData.getMimeType());
        MediaFormat format = MediaFormat.createAudioFormat(
                mCodecData.getMimeType(), mCodecData.getSampleRate(), mCodecData.getChannelCount());
        mCodecData.fillMediaFormat(format);
        mDecoder.configure(format, null, null, 0);
        mDecoder.start();
    }

    @Override
    public void run() {
        try {
            while (!isInterrupted()) {
                drainDecoder();
                if (mCurrentItem == null) {
                    // Null means the item is not there yet; the thread sleeps C.SLEEP_TIME ms and
                    // tries again.
                    mCurrentItem = mStreamBuffer.getItem(mMessageIndex);
                    if (mCurrentItem == null) {
                        TimeUnit.MILLISECONDS.sleep(C.SLEEP_TIME);
                        continue;
                    }
                    // The next fetch asks for the message after this one, even when this one is
                    // dropped below.
                    mMessageIndex = mCurrentItem.getMessageIndex() + 1;
                    // Audio joins the video at its start pts.
                    if (mCurrentItem.ts().ptsMs() < mStartPtsMs) {
                        mCurrentItem = null;
                        continue;
                    }
                }
                // This waits at most C.DEQUEUE_TIMEOUT. With no free buffer the item stays in
                // mCurrentItem, and output is drained before the next try.
                int index = mDecoder.dequeueInputBuffer(C.DEQUEUE_TIMEOUT);
                if (index >= 0) {
                    ByteBuffer input;
                    // Before API 21, input buffers come from the array with their old position and
                    // limit, so they are cleared first.
                    if (android.os.Build.VERSION.SDK_INT < 21) {
                        input = mDecoder.getInputBuffers()[index];
                        ((Buffer) input).clear();
                    } else {
                        input = mDecoder.getInputBuffer(index);
                    }
                    // A frame larger than the input buffer throws BufferOverflowException, which
                    // ends the loop with FAILED.
                    input.put(mCurrentItem.getData());
                    ((Buffer) input).flip();
                    mDecoder.queueInputBuffer(index, 0, input.remaining(), mCurrentItem.ts().ptsUs(), 0);
                    // A start pts of -1 counts as 0 here; pts 5200 with start 5000 gives 200.
                    mConsumedMs = mCurrentItem.ts().ptsMs() - Math.max(mStartPtsMs, 0);
                    mStreamBuffer.onConsumed(mCurrentItem);
                    mCurrentItem = null;
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the thread then releases its resources and ends without
            // a FAILED event.
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            mErrorMessage = String.valueOf(e.getMessage());
            notifyOnStateChange(RENDER_STATE.FAILED);
        }
        release();
    }

    private void drainDecoder() {
        while (true) {
            // A zero timeout makes this a poll that returns at once when nothing is ready.
            int status = mDecoder.dequeueOutputBuffer(mBufferInfo, 0);
            if (status == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                startTrack(mDecoder.getOutputFormat());
            } else if (status >= 0) {
                // Codec-config buffers carry no audio and are handed back unplayed.
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    mDecoder.releaseOutputBuffer(status, false);
                    continue;
                }
                // Also called for each data buffer, so the track is built even when no
                // format-change status came first.
                startTrack(mDecoder.getOutputFormat());
                onOutputBuffer(status, android.os.Build.VERSION.SDK_INT < 21 ? mDecoder.getOutputBuffers()[status]
                        : mDecoder.getOutputBuffer(status), mBufferInfo);
            } else {
                // Any other negative status, such as try-again-later, ends this drain.
                break;
            }
        }
    }

    /**
     * The track is built once, from the first output format; INITIALIZED then STARTED follow.
     */
    private void startTrack(MediaFormat format) {
        if (!mStarted) {
            mStarted = true;
            onOutputFormat(format);
            notifyOnStateChange(RENDER_STATE.INITIALIZED);
            notifyOnStateChange(RENDER_STATE.STARTED);
        }
    }

    /**
     * Runs at the end of run(), whatever ended the loop.
     */
    void release() {
        if (mDecoder != null) {
            mDecoder.release();
        }
        if (mAudioTrack != null) {
            mAudioTrack.release();
        }
        if (mStreamBuffer != null) {
            mStreamBuffer.cancel();
        }
    }
}
