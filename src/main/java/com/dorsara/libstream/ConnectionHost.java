package com.dorsara.libstream;

import com.dorsara.libsrtsender.SrtSender;

/**
 * What a connection needs of its streamer: the frames, the SRT sender, and an ear for its state.
 */
interface ConnectionHost {
    StreamBuffer getStreamBuffer();

    SrtSender getSrtSender();

    void onStateChanged(int connectionId, Streamer.CONNECTION_STATE state, Streamer.STATUS status);
}
