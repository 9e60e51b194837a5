/*
 * Runs a MediaCodec video decoder on its own thread. It feeds the decoder compressed frames pulled
 * in order from a StreamBuffer and leaves output handling to subclasses through drainDecoder and
 * calculateMetrics. The setters for listener, buffer, codec data, surface and size limit must be
 * called before prepare, which creates and starts the decoder; start then runs the loop. The loop
 * alternates draining output with queuing one input frame. It moves to a buffer handed over by
 * switchTo when the current frame reaches that buffer's start timestamp. Interruption ends the
 * loop and releases the decoder and buffers.
 */
package com.dorsara.libsldp;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

abstract class VideoRendererBase extends Thread {
    private static final String TAG = "VideoRendererBase";

    private RendererListener mListener;

    private CodecData mCodecData;

    MediaCodec mDecoder;
    final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();

    abstract void drainDecoder();

    abstract void calculateMetrics();

    private Surface mSurface;

    /**
     * Index of the next message to request from mStreamBuffer. It is set to one past the last item
     * fetched and reset to 0 on a stream switch.
     */
    private long mMessageIndex;

    StreamBuffer mStreamBuffer;
    /**
     * Pending switch target set by switchTo; null when no switch is pending.
     */
    private StreamBuffer mNextBuffer;
    /**
     * Frame fetched but not yet queued to the decoder. It is kept across passes while no input
     * buffer is free and cleared after queuing.
     */
    BufferItem mCurrentItem;

    /**
     * Used only in prepare, to size KEY_MAX_INPUT_SIZE.
     */
    private int mMaxWidth = 3840;
    private int mMaxHeight = 2160;

    void setListener(RendererListener listener) {
        mListener = listener;
    }

    void setStreamBuffer(StreamBuffer streamBuffer) {
        mStreamBuffer = streamBuffer;
    }

    void setCodecData(CodecData data) {
        mCodecData = data;
    }

    void setSurface(Surface surface) {
        mSurface = surface;
    }

    void setMaxVideoSize(int width, int height) {
        mMaxWidth = width;
        mMaxHeight = height;
    }

    /**
     * Set only on KitKat and later and false otherwise, in which case reaching a switch point
     * throws.
     */
    private boolean mAdaptive;
    boolean isAdaptive() {
        return mAdaptive;
    }

    /**
     * The listener is called on its own Handler's thread, not on the renderer thread. Nothing is
     * delivered if the listener or its handler is null.
     */
    void notifyOnStateChange(final RENDER_STATE state) {
        Log.d(TAG, String.format("onVideoRenderStateChanged: state=%s", state));
        if (mListener != null) {
            Handler handler = mListener.getHandler();
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onVideoRenderStateChanged(state);
                    }
                });
            }
        }
    }

    /**
     * Must run before start. createDecoderByType may throw IOException when no decoder can be
     * created for the MIME type.
     */
    void prepare() throws IOException {
        mDecoder = MediaCodec.createDecoderByType(mCodecData.getMimeType());

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            MediaCodecInfo codecInfo = mDecoder.getCodecInfo();
            MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mCodecData.getMimeType());
            mAdaptive = capabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_AdaptivePlayback);
            Log.d(TAG, "FEATURE_AdaptivePlayback:" + mAdaptive);
            boolean tunneled = capabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_TunneledPlayback);
            Log.d(TAG, "FEATURE_TunneledPlayback:" + tunneled);
            Log.d(TAG, codecInfo.getName());
        }

        MediaFormat format = MediaFormat.createVideoFormat(
                mCodecData.getMimeType(), mCodecData.getWidth(), mCodecData.getHeight());
        mCodecData.fillMediaFormat(format);
        // The input size is derived from the configured maximum resolution rather than from the
        // initial stream's size.
        format.setInteger(
                MediaFormat.KEY_MAX_INPUT_SIZE,
                CodecData.getMaxInputSize(mCodecData.getMimeType(), mMaxWidth, mMaxHeight));
        Log.d(TAG, "Expect max video: " + new SldpPlayer.Size(mMaxWidth, mMaxHeight).toString());
        Log.d(TAG, format.toString());

        // Passing the surface sends decoded output to it, and flags 0 configures a decoder rather
        // than an encoder.
        mDecoder.configure(format, mSurface, null /* crypto */, 0 /* flags */);
        mDecoder.start();
    }

    @Override
    public void run() {
        notifyOnStateChange(RENDER_STATE.STARTED);
        try {
            while (!isInterrupted()) {
                drainDecoder();
                getCompressedFrame();
                if (mCurrentItem == null) {
                    TimeUnit.MILLISECONDS.sleep(C.SLEEP_TIME); // wait for input
                    continue;
                }
                // Waits up to DEQUEUE_TIMEOUT for an input buffer; if none comes, the item is kept
                // and tried again on the next pass.
                int res = mDecoder.dequeueInputBuffer(C.DEQUEUE_TIMEOUT);
                if (res >= 0) {
                    ByteBuffer inputBuffer;
                    // Before Lollipop, input buffers come from the shared array and must be
                    // cleared by hand, while getInputBuffer returns a buffer that is already
                    // cleared.
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                        inputBuffer = mDecoder.getInputBuffers()[res];
                        ((Buffer) inputBuffer).clear();
                    } else {
                        inputBuffer = mDecoder.getInputBuffer(res);
                    }

                    // If the current frame is already past the switch start, for example pts 9040
                    // against a start of 9000, the switch point was missed and the pending buffer
                    // is dropped.
                    if (mNextBuffer != null && (mCurrentItem.ts().pts() > mNextBuffer.startTs().pts())) {
                        Log.d(TAG, "Too late to switch");
                        cancelSwitch();
                    }

                    // A switch happens only when the current frame's pts exactly equals the next
                    // buffer's start pts.
                    if (mNextBuffer != null && (mCurrentItem.ts().pts() == mNextBuffer.startTs().pts())) {
                        if (mAdaptive) {
                            Log.d(TAG, "Ready to switch; pts=" + mCurrentItem.ts().ptsMs()
                                    + "; next pts=" + mNextBuffer.startTs().ptsMs());
                            BufferItem nextItem = mNextBuffer.getItem(0);

                            // The next buffer's first item must be its start frame; otherwise the
                            // switch is cancelled and decoding stays on the current stream.
                            if (nextItem != null && nextItem.ts().equals(mNextBuffer.startTs())) {
                                // The current frame is discarded and replaced by the new stream's
                                // first frame, fetched from index 0. The new stream's parameter
                                // sets are written into the same input buffer ahead of that frame.
                                mStreamBuffer.cancel();

                                // switch
                                mCodecData = CodecData.parseSeqHeader(
                                        mNextBuffer.getMimeType(), mNextBuffer.getExtradata());
                                mStreamBuffer = mNextBuffer;
                                mNextBuffer = null;
                                mCurrentItem = null;
                                mMessageIndex = 0;
                                getCompressedFrame();
                                Log.d(TAG, "Send switch keyframe; pts=" + mCurrentItem.ts().ptsMs());
                                writeCodecData(inputBuffer);
                            } else {
                                Log.d(TAG, "Can't switch to initial frame");
                                cancelSwitch();
                            }
                        } else {
                            // Not caught by run, so it ends the thread.
                            throw new UnsupportedOperationException();
                        }
                    }

                    queueInputBuffer(inputBuffer, res);
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that sleep cleared, then falls through to release.
            Thread.currentThread().interrupt();
        }
        release();
    }

    /**
     * Fetches only when no frame is pending, so a frame still waiting for an input buffer is not
     * skipped. The next index follows the item's own message index: item 41 means 42 is requested
     * next.
     */
    private void getCompressedFrame() {
        if (mCurrentItem == null) {
            mCurrentItem = mStreamBuffer.getItem(mMessageIndex);
            if (mCurrentItem != null) {
                mMessageIndex = mCurrentItem.getMessageIndex() + 1;
            }
        }
    }

    /**
     * Only AVC gets in-band parameter sets, written as separator, SPS, separator, PPS before the
     * frame data.
     */
    private void writeCodecData(ByteBuffer inputBuffer) {
        if (mStreamBuffer.getMimeType().equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {
            inputBuffer.put(CodecData.NAL_SEPARATOR);
            inputBuffer.put(mCodecData.getSps());
            inputBuffer.put(CodecData.NAL_SEPARATOR);
            inputBuffer.put(mCodecData.getPps());
        }
    }

    /**
     * Flip makes the written bytes, codec data plus frame, the readable range, so remaining() is
     * their total size. The pts is passed in microseconds.
     */
    private void queueInputBuffer(ByteBuffer inputBuffer, int inputBufferIndex) {
        inputBuffer.put(mCurrentItem.getData());
        ((Buffer) inputBuffer).flip();
        mDecoder.queueInputBuffer(
                inputBufferIndex, 0 /* offset */, inputBuffer.remaining(),
                mCurrentItem.ts().ptsUs(), 0 /* flags */);
        // calculateMetrics reads mCurrentItem, so it must run before the item is cleared.
        calculateMetrics();
        mCurrentItem = null;
    }

    private void cancelSwitch() {
        if (mNextBuffer != null) {
            mNextBuffer.cancel();
            mNextBuffer = null;
        }
    }

    /**
     * Only records the target; the decoder thread acts on it once the current frame's pts reaches
     * the target's start.
     */
    void switchTo(StreamBuffer buffer) {
        mNextBuffer = buffer;
    }

    /**
     * Runs at the end of the loop. Besides releasing the codec, it cancels both the pending and
     * the current buffer.
     */
    void release() {
        cancelSwitch();
        if (mDecoder != null) {
            mDecoder.release();
        }
        if (mStreamBuffer != null) {
            mStreamBuffer.cancel();
        }
    }
}
