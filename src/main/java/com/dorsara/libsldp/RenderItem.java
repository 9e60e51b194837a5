package com.dorsara.libsldp;

/**
 * A decoded frame waiting in the decoder's output: its buffer index and presentation time.
 */
class RenderItem {
    /**
     * The decoder's buffer index, to be given back when the frame is released.
     */
    int index;
    long presentationTimeMs;
}
