package com.dorsara.libstream;

/**
 * One outgoing connection that sends the streamer's frames.
 */
abstract class Connection {
    abstract void release();

    abstract long getBytesSent();

    abstract long getAudioErrors();

    abstract long getAudioFrames();

    abstract long getVideoErrors();

    abstract long getVideoFrames();

    abstract long getFramesDropped();
}
