/*
 * Decoder variant for API 23 and later that renders output itself. Each decoded frame is released
 * to the surface with its presentation time as the render timestamp. Consumption is tracked as the
 * stream time elapsed since the first queued frame.
 */
package com.dorsara.libsldp;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.os.Build;
import android.util.Log;

@TargetApi(Build.VERSION_CODES.M)
class VideoRendererV23 extends VideoRendererBase {
    private static final String TAG = "VideoRendererV23";

    /**
     * Set from the first queued frame and never reset afterwards, including across stream
     * switches.
     */
    private Timestamp mFirstFrameTs;
    private long mConsumedMs;

    long getConsumedMs() {
        return mConsumedMs;
    }

    @Override
    void drainDecoder() {
        while (true) {
            int decoderStatus = mDecoder.dequeueOutputBuffer(mBufferInfo, 0);
            if (MediaCodec.INFO_OUTPUT_FORMAT_CHANGED == decoderStatus) {
                Log.d(TAG, mDecoder.getOutputFormat().toString());
            } else if (decoderStatus >= 0) {
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                    // release with a render timestamp in nanoseconds
                    mDecoder.releaseOutputBuffer(decoderStatus, mBufferInfo.presentationTimeUs * 1000);
                }
            } else {
                break;
            }
        }
    }

    @Override
    void calculateMetrics() {
        // For example, a first frame at 2000 ms and a current frame at 3500 ms give 1500 ms
        // consumed.
        if (mFirstFrameTs == null) {
            mFirstFrameTs = new Timestamp(mCurrentItem.ts().ptsMs());
        }
        mConsumedMs = mCurrentItem.ts().ptsMs() - mFirstFrameTs.ptsMs();

        mStreamBuffer.onConsumed(mCurrentItem);
    }
}
