/*
 * Holds one audio or video stream's frames in a concurrent skip-list map keyed by a rising message
 * index, so one thread can write while renderers read by index. write stores frames only in PLAY
 * state, trims the oldest past MAX_ITEMS and records metrics. On the first stored frame since
 * creation or since cancel, it tells the connection's StreamListener the buffer is ready; cancel
 * drops the frames and reports the release.
 */
package com.dorsara.libsldp;

import android.media.MediaFormat;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * The frames of one received stream, in arrival order, each with a rising message index. The
 * connection writes, the renderers read by index; the oldest frames are dropped past MAX_ITEMS.
 */
class StreamBuffer {
    /**
     * Past this many frames the oldest go, and a reader asking for a dropped index gets the next
     * one held.
     */
    private static final int MAX_ITEMS = 1500;

    enum STATE {
        PLAY,
        STOP
    }

    private final SldpPlayer.STREAM_TYPE mType;
    private String mMimeType;
    private int mConnectionId;
    private int mStreamId;
    private String mStream = "";
    /**
     * Default timescale, passed to each BufferItem to convert its timestamps.
     */
    private int mTimescale = 1000;
    /**
     * volatile, so write sees a state set on another thread.
     */
    private volatile STATE mState = STATE.STOP;
    private SldpPlayer.Size mSize;
    private byte[] mExtradata;
    private final ConcurrentSkipListMap<Long, BufferItem> mItems = new ConcurrentSkipListMap<>();
    /**
     * Never reset, not even by cancel, so indices keep rising across restarts.
     */
    private long mNextIndex;
    private boolean mReady;
    private final Metrics mMetrics = new Metrics(this);

    private StreamBuffer(SldpPlayer.STREAM_TYPE type, String mimeType) {
        mType = type;
        mMimeType = mimeType;
    }

    static StreamBuffer createVideoBuffer() {
        return new StreamBuffer(SldpPlayer.STREAM_TYPE.VIDEO, MediaFormat.MIMETYPE_VIDEO_AVC);
    }

    static StreamBuffer createAudioBuffer() {
        return new StreamBuffer(SldpPlayer.STREAM_TYPE.AUDIO, MediaFormat.MIMETYPE_AUDIO_AAC);
    }

    /**
     * A video buffer that holds nothing, to look up renditions by size.
     */
    static StreamBuffer createFakeBuffer(int width, int height) {
        StreamBuffer buffer = createVideoBuffer();
        buffer.mSize = new SldpPlayer.Size(width, height);
        // This buffer is never set to PLAY here, so it holds no frames.
        buffer.mStreamId = Integer.MAX_VALUE;
        return buffer;
    }

    SldpPlayer.STREAM_TYPE getType() {
        return mType;
    }

    String getMimeType() {
        return mMimeType;
    }

    int getConnectionId() {
        return mConnectionId;
    }

    void setConnectionId(int connectionId) {
        mConnectionId = connectionId;
    }

    int getStreamId() {
        return mStreamId;
    }

    void setStreamId(int streamId) {
        mStreamId = streamId;
    }

    String getStream() {
        return mStream;
    }

    void setStream(String stream) {
        mStream = stream;
    }

    void setTimescale(int timescale) {
        mTimescale = timescale;
    }

    STATE getState() {
        return mState;
    }

    void setState(STATE state) {
        mState = state;
    }

    SldpPlayer.Size getSize() {
        return mSize;
    }

    void setSize(SldpPlayer.Size size) {
        mSize = size;
    }

    byte[] getExtradata() {
        return mExtradata;
    }

    void setExtradata(byte[] extradata) {
        mExtradata = extradata;
    }

    Metrics metrics() {
        return mMetrics;
    }

    void writeAvcFrame(long ts, int ctsOffset, byte[] data, boolean keyFrame) {
        // Decoding can start only at a key frame that follows the sequence header.
        if (mReady || (keyFrame && mExtradata != null)) {
            // Frames turned away here take no index, since only write advances mNextIndex.
            write(BufferItem.newAvcVideoBuffer(mNextIndex, data, ts, ctsOffset, mTimescale, keyFrame));
        }
    }

    void writeAacFrame(long ts, int offset, byte[] data) {
        // The MIME type follows the last audio frame written, so a codec change in the stream
        // changes getMimeType.
        mMimeType = MediaFormat.MIMETYPE_AUDIO_AAC;
        write(BufferItem.newAudioBuffer(mNextIndex, data, ts, offset, mTimescale));
    }

    void writeMp3Frame(long ts, int offset, byte[] data) {
        mMimeType = MediaFormat.MIMETYPE_AUDIO_MPEG;
        write(BufferItem.newAudioBuffer(mNextIndex, data, ts, offset, mTimescale));
    }

    private void write(BufferItem item) {
        if (mState != STATE.PLAY) {
            return;
        }
        // An index is taken only when the frame is stored, so frames arriving in STOP leave no
        // gaps.
        item.setMessageIndex(mNextIndex++);
        mItems.put(item.getMessageIndex(), item);
        while (mItems.size() > MAX_ITEMS) {
            mItems.pollFirstEntry();
        }
        mMetrics.onProduced(item);
        // onBufferReady is sent once per ready period; cancel clears mReady, so the next stored
        // frame sends it again.
        if (!mReady) {
            mReady = true;
            StreamListener listener = ConnectionManager.INSTANCE.getStreamListener(mConnectionId);
            if (listener != null) {
                listener.onBufferReady(this);
            }
        }
    }

    /**
     * The first item at or after the index, or null when there is none yet.
     */
    BufferItem getItem(long index) {
        // ceilingEntry lets a reader whose frame was trimmed skip ahead; asking for 10 when the
        // oldest is 50 returns 50.
        Map.Entry<Long, BufferItem> entry = mItems.ceilingEntry(index);
        return entry != null ? entry.getValue() : null;
    }

    Timestamp startTs() {
        Map.Entry<Long, BufferItem> entry = mItems.firstEntry();
        // An empty buffer gives a new Timestamp instead of null.
        return entry != null ? entry.getValue().ts() : new Timestamp();
    }

    Timestamp endTs() {
        Map.Entry<Long, BufferItem> entry = mItems.lastEntry();
        return entry != null ? entry.getValue().ts() : new Timestamp();
    }

    void onConsumed(BufferItem item) {
        mMetrics.onConsumed(item);
    }

    /**
     * Stops taking frames, drops those held and tells the listener the buffer is released.
     */
    void cancel() {
        mState = STATE.STOP;
        // Clearing mReady makes the next video write wait again for a key frame with extradata.
        mReady = false;
        mItems.clear();
        StreamListener listener = ConnectionManager.INSTANCE.getStreamListener(mConnectionId);
        if (listener != null) {
            listener.onBufferRelease(this);
        }
    }

    /**
     * Does nothing when no listener is registered for this connection.
     */
    void signalStarvation() {
        StreamListener listener = ConnectionManager.INSTANCE.getStreamListener(mConnectionId);
        if (listener != null) {
            listener.onStarvation(this);
        }
    }
}
