package com.dorsara.libsldp;

/**
 * Hears a connection's streams: their description, their buffers' levels and states.
 */
interface StreamListener {
    void onStreamInfoReceived(int connectionId);

    void onLowBuffer(StreamBuffer b, long audio_ms);

    void onCriticalBuffer(StreamBuffer b, long audio_ms);

    void onBufferReady(StreamBuffer b);

    void onBufferRelease(StreamBuffer b);

    void onStarvation(StreamBuffer b);
}
