package com.dorsara.libstream;

/**
 * One encoded frame in the StreamBuffer; the timestamp is in microseconds.
 */
class Frame {
    enum FrameType {
        AUDIO,
        VIDEO
    }

    private final FrameType type;
    private final byte[] data;
    private final long timestamp;
    private final boolean keyFrame;
    private long index;

    Frame(FrameType type, byte[] data, long timestamp, boolean keyFrame) {
        this.type = type;
        this.data = data;
        this.timestamp = timestamp;
        this.keyFrame = keyFrame;
    }

    FrameType getType() {
        return type;
    }

    byte[] getData() {
        return data;
    }

    long getTimestamp() {
        return timestamp;
    }

    boolean isKeyFrame() {
        return keyFrame;
    }

    long getIndex() {
        return index;
    }

    void setIndex(long index) {
        this.index = index;
    }
}
