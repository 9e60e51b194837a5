/*
 * Holds the public playback settings: stream URI, media mode, buffering, threshold and offset
 * times in milliseconds, resolution hints, and a media-sync flag that the constructor sets to
 * true.
 */
package com.dorsara.libsldp;

public class StreamConfig {
    public String uri;
    public SldpPlayer.MODE mode = SldpPlayer.MODE.AUDIO_VIDEO;

    public int bufferingMs = 1000;

    public int thresholdMs = 1000;

    @Deprecated
    public int toleranceMs = 3000;

    public int offsetMs;

    public SldpPlayer.Size initialResolution;
    public SldpPlayer.Size resolutionLimit;

    public final boolean disableMediaSyncApi;

    public StreamConfig() {
        disableMediaSyncApi = true;
    }
}
