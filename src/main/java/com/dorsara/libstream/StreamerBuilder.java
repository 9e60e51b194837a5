package com.dorsara.libstream;

import android.content.Context;

/**
 * Collects what a streamer needs: context, listener, user agent, audio and video settings and the
 * StreamBuffer's size.
 */
public abstract class StreamerBuilder {
    int mMaxBufferItems = 300;
    Context mContext;
    Streamer.Listener mListener;
    String mUserAgent = "libstream";

    private int mSampleRate = 44100;
    private int mChannelCount = 1;
    private int mAudioBitRate = 64000;
    private int mWidth = 1280;
    private int mHeight = 720;
    private float mFrameRate = 30;
    private int mVideoBitRate = 2000000;
    private int mKeyFrameInterval = 2;

    public abstract Streamer build();

    public void setContext(Context context) {
        mContext = context;
    }

    public void setListener(Streamer.Listener listener) {
        mListener = listener;
    }

    public void setUserAgent(String userAgent) {
        mUserAgent = userAgent;
    }

    public void setAudioSettings(int sampleRate, int channelCount, int bitRate) {
        mSampleRate = sampleRate;
        mChannelCount = channelCount;
        mAudioBitRate = bitRate;
    }

    public void setVideoSettings(int width, int height, float frameRate, int bitRate, int keyFrameInterval) {
        mWidth = width;
        mHeight = height;
        mFrameRate = frameRate;
        mVideoBitRate = bitRate;
        mKeyFrameInterval = keyFrameInterval;
    }

    /**
     * False when the context or listener is missing or a setting is out of range.
     */
    boolean verify() {
        return mContext != null && mListener != null && mMaxBufferItems > 0
                && mSampleRate > 0 && (mChannelCount == 1 || mChannelCount == 2) && mAudioBitRate > 0
                && mWidth > 0 && mHeight > 0 && mFrameRate > 0 && mVideoBitRate > 0 && mKeyFrameInterval >= 0;
    }

    AudioEncoder createAudioEncoder() {
        return new AudioEncoder(mSampleRate, mChannelCount, mAudioBitRate);
    }

    VideoEncoder createVideoEncoder() {
        return new VideoEncoder(mWidth, mHeight, mFrameRate, mVideoBitRate, mKeyFrameInterval);
    }

    void setEncodingSetup(Streamer streamer) {
        streamer.mSampleRate = mSampleRate;
        streamer.mChannelCount = mChannelCount;
        streamer.mAudioBitRate = mAudioBitRate;
        streamer.mWidth = mWidth;
        streamer.mHeight = mHeight;
        streamer.mFrameRate = mFrameRate;
        streamer.mVideoBitRate = mVideoBitRate;
    }
}
