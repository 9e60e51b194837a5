package com.dorsara.libstream;

/**
 * Plain mutable holder of SRT connection settings; mode defaults to AUDIO_VIDEO and the other
 * fields are left unset.
 */
public class SrtConfig {
    /**
     * Remote host to connect
     */
    public String host;
    /**
     * Remote port to connect
     */
    public int port;
    /**
     * Streamer's mode to be used by SRT
     */
    public Streamer.MODE mode = Streamer.MODE.AUDIO_VIDEO;
    /**
     * SRT stream encryption key length
     */
    public int pbkeylen;
    /**
     * Streaming encryption key
     */
    public String passphrase;
    /**
     * SRT latency
     */
    public int latency;
    /**
     * SRT maximum bandwidth
     */
    public int maxbw;

    @Override
    public String toString() {
        // The passphrase is reported only as present or absent, so its text never appears in logs.
        // A null or empty passphrase reads as false. Unset ints print as 0 and a null host prints
        // as "null".
        return (new StringBuilder(1024))
                .append("host=").append(host).append(";")
                .append("port=").append(port).append(";")
                .append("mode=").append(mode).append(";")
                .append("pbkeylen=").append(pbkeylen).append(";")
                .append("has passphrase=").append((passphrase!=null && !passphrase.isEmpty())).append(";")
                .append("latency=").append(latency).append(";")
                .append("maxbw=").append(maxbw).append(";")
                .toString();
    }
}
