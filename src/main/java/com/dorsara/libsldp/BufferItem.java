/*
 * Holds one frame of a media stream: its payload, frame id, audio or video type, key-frame flag, a
 * message index, flags, and a Timestamp built from pts, offset and scale. The static factories
 * choose the frame type; the AVC factory first rewrites the payload in place, turning
 * length-prefixed NAL units into start-code form. Message index, flags and data stay mutable after
 * construction.
 */
package com.dorsara.libsldp;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.ByteBuffer;

/**
 *
 * Structure to hold an item in a decoding buffer.
 */


class BufferItem  {
    static BufferItem newAudioBuffer(long id,byte[] data, long pts, int offset, int scale) {
        return new BufferItem(id,FRAME_TYPE.AUDIO, data, pts,offset, scale, false);
    }

    static BufferItem newVp89VideoBuffer(long id,byte[] data, long pts, int offset, int scale,boolean isKeyFrame) {
        return new BufferItem(id,FRAME_TYPE.VIDEO, data, pts,offset, scale, isKeyFrame);
    }

    /**
     * The caller's array is rewritten in place and stored as is. For example, 12 bytes
     * [0,0,0,2,a,b,0,0,0,2,c,d] read length 2 at offset 0 and move to offset 6, then read length 2
     * there and reach 12, which ends the loop.
     */
    static BufferItem newAvcVideoBuffer(long id,byte[] data, long pts, int offset, int scale, boolean isKeyFrame) {
        // Replace each 4-byte NALU length prefix with an Annex B start code
        for (int dataOffset = 0; dataOffset < data.length;) {
            // A prefix needs at least one payload byte after it, so a tail of 4 or fewer bytes is
            // left untouched.
            if (data.length - dataOffset <= 4) {
                break;
            }
            byte[] toLength = new byte[4];
            for (int i = 0;i < 4;++i) {
                toLength[i] = data[dataOffset + i];
            }
            // The length is read as big-endian before the prefix bytes are overwritten.
            int length = ByteBuffer.wrap(toLength).getInt();
            data[dataOffset] = 0;
            data[dataOffset + 1] = 0;
            data[dataOffset + 2] = 0;
            data[dataOffset + 3] = 1;
            // A negative or overlong length stops the scan, but only after this prefix has already
            // been replaced.
            if (length < 0 || length > data.length - dataOffset - 4) {
                break;
            }
            dataOffset += 4 + length;
        }
        return new BufferItem(id, FRAME_TYPE.VIDEO, data, pts,offset, scale, isKeyFrame);
    }

    void setFlags(int flags) {
        mFlags = flags;
    }

    int getFlags() {
        return mFlags;
    }

    FRAME_TYPE getMessageType()
    {
        return mFrameType;
    }

    enum FRAME_TYPE {
        VIDEO,
        AUDIO
    }

    Timestamp ts() {
        return mTimestamp;
    }

    long getFrameId() {
        return mFrameId;
    }

    void setMessageIndex(long mMessageIndex) {
        this.mMessageIndex = mMessageIndex;
    }

    long getMessageIndex() {
        return mMessageIndex;
    }

    byte[] getData() {
        return mData;
    }

    void setData(byte[] mData) {
        this.mData = mData;
    }

    boolean isKeyFrame() {
        return mKeyFrame;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface BufferFlag {}

    private long mFrameId;
    private Timestamp mTimestamp;
    private FRAME_TYPE mFrameType;
    private long mMessageIndex; // -1 if not signalled
    private byte[] mData;
    private boolean mKeyFrame;
    /**
     * Left at 0 by the constructor until setFlags is called.
     */
    private int mFlags;


    private BufferItem(
            long id,
            FRAME_TYPE frameType,
            byte[] data,
            long pts,
            int offset,
            int timeScale,
            boolean isKeyFrame) {
        mFrameId = id;
        mFrameType = frameType;
        mMessageIndex = -1L;
        mData = data;
        mTimestamp = new Timestamp(pts, offset, timeScale);
        mKeyFrame = isKeyFrame;

    }
}
