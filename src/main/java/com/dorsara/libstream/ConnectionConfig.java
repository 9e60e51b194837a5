package com.dorsara.libstream;

/**
 * Where and how to publish: the rtmp or srt URI, the streamer's mode, the RTMP auth scheme and the
 * credentials it answers a challenge with.
 */
public class ConnectionConfig {
    public String uri;
    public Streamer.MODE mode = Streamer.MODE.AUDIO_VIDEO;
    public Streamer.AUTH auth = Streamer.AUTH.DEFAULT;
    public String username;
    public String password;
}
