package com.dorsara.libsldp;

import java.util.Comparator;

/**
 * Orders video buffers from the smallest picture up: by height, then width, then stream id.
 */
class BufferComparator implements Comparator<StreamBuffer> {
    @Override
    public int compare(StreamBuffer a, StreamBuffer b) {
        int result = Integer.compare(height(a), height(b));
        if (result == 0) {
            result = Integer.compare(width(a), width(b));
        }
        // Stream id last gives same-sized buffers a fixed order.
        return result != 0 ? result : Integer.compare(a.getStreamId(), b.getStreamId());
    }

    private static int height(StreamBuffer b) {
        // A buffer with no size sorts first, as 0.
        return b.getSize() != null ? b.getSize().height : 0;
    }

    private static int width(StreamBuffer b) {
        return b.getSize() != null ? b.getSize().width : 0;
    }
}
