/*
 * Decodes video but leaves display timing to the caller. Each drained output frame is published to
 * the queue given to setVideoOut as a RenderItem holding the codec index and the time in ms. The
 * queue's consumer hands each item back through releaseBuffer to render or drop it.
 */
package com.dorsara.libsldp;

import android.media.MediaCodec;
import android.util.Log;

import java.util.Queue;

class VideoRenderer extends VideoRendererBase {
    private static final String TAG = "VideoRenderer";

    private Queue<RenderItem> mAvailableVideoBuffers;
    private Timestamp mLastRenderedFrameTs = new Timestamp();

    /**
     * Also empties the output queue, because its codec indices are meaningless once the decoder is
     * released.
     */
    @Override
    void release() {
        super.release();
        if (mAvailableVideoBuffers != null) {
            mAvailableVideoBuffers.clear();
        }
    }

    @Override
    void drainDecoder() {
        // Polls without waiting. Codec-config outputs are not queued. Any other negative status,
        // such as try-again-later, ends the loop.
        while (true) {
            int decoderStatus = mDecoder.dequeueOutputBuffer(mBufferInfo, 0);
            if (MediaCodec.INFO_OUTPUT_FORMAT_CHANGED == decoderStatus) {
                Log.d(TAG, mDecoder.getOutputFormat().toString());
            } else if (decoderStatus >= 0) {
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                    RenderItem frame = new RenderItem();
                    frame.index = decoderStatus;
                    frame.presentationTimeMs = mBufferInfo.presentationTimeUs / 1000L;
                    mAvailableVideoBuffers.add(frame);
                }
            } else {
                break;
            }
        }
    }

    @Override
    void calculateMetrics() {
        // The buffer level is the gap between the frame just queued and the last released frame,
        // for example 5400 ms minus 5000 ms gives 400 ms. It stays 0 until a frame with a positive
        // time has been released.
        long decoderBufferLvlMs = 0;
        Timestamp lastQueuedFrameTs = new Timestamp(mCurrentItem.ts().ptsMs());
        if (mLastRenderedFrameTs.dtsMs() > 0) {
            decoderBufferLvlMs = lastQueuedFrameTs.dtsMs() - mLastRenderedFrameTs.dtsMs();
        }
        mStreamBuffer.metrics().setDecoderBufferLvl(decoderBufferLvlMs);

        mStreamBuffer.onConsumed(mCurrentItem);
    }

    void setVideoOut(Queue<RenderItem> out) {
        mAvailableVideoBuffers = out;
    }

    /**
     * Recording the released frame's time feeds the buffer-level estimate in calculateMetrics.
     */
    void releaseBuffer(RenderItem frame, boolean render) {
        mDecoder.releaseOutputBuffer(frame.index, render);
        mLastRenderedFrameTs = new Timestamp(frame.presentationTimeMs);
    }
}
