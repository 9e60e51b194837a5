/*
 * Streams buffered audio and video frames to an SRT peer on a dedicated thread, using the host's
 * SrtSender. start() launches the thread. It reads codec setup from the host's StreamBuffer, opens
 * and connects the socket, and sends PAT/PMT tables. It then pulls frames by index and sends each
 * one with a timestamp relative to the first frame, resending the tables about every 100 ms. It
 * reports INITIALIZED, CONNECTED, SETUP and RECORD as it advances, and DISCONNECTED when it ends.
 * release() closes the socket through the shared state field before interrupting and joining the
 * thread.
 */
package com.dorsara.libstream;

import android.media.MediaCodecInfo;

import com.dorsara.libsrtsender.SrtSender;

import java.util.concurrent.TimeUnit;

class SrtConnection extends Connection {

    private static final String TAG = "SrtConnection";

    private enum ConnectionState {ACTIVE, CLOSED};

    /**
     * Tables are resent once more than this many milliseconds have passed since the last send. The
     * check runs once per loop pass, so the real gap can be longer while a frame send or the idle
     * sleep is in progress.
     */
    private static final int PAT_INTERVAL_MS = 100;
    /**
     * Placed in front of the H.264 SPS and PPS in the block that sendVideoFrame receives with
     * every frame.
     */
    private static final byte[] AUD_PREFIX = {0x00, 0x00, 0x00, 0x01, // PREFIX
        0x09, (byte)0xF0, // AUD NAL
        0x00, 0x00, 0x00, 0x01}; //PREFIX

    /**
     * Separator placed after each parameter set, and at the head of the HEVC block, when
     * videoConfig is built.
     */
    private static final byte[] START_CODE = {0x00, 0x00, 0x00, 0x01};

    /**
     * Timestamp of the first frame read; zero means not yet set. Every later frame is sent with
     * its offset from this value.
     */
    private long firstTimestamp;

    private SrtConfig config;
    private int socketId;
    private ConnectionHost owner;

    /**
     * Written by closeSocket from whichever thread calls it and read by the send thread between
     * steps, so volatile lets a close be seen promptly. Nothing sets it back to ACTIVE.
     */
    private volatile ConnectionState state = ConnectionState.ACTIVE;
    private Thread sendThread;

    private long bytesSent;
    private long audioFrames;
    private long videoFrames;
    /**
     * System.nanoTime() of the last PAT/PMT send; only differences are used, so its absolute value
     * has no meaning.
     */
    private long lastPatTime;

    SrtConnection(int socketId, ConnectionHost owner, SrtConfig config) {
        this.socketId = socketId;
        this.owner = owner;
        this.config = config;
    }

    /**
     * Interrupts the send thread and waits for it to end. sendThread is cleared even if the wait
     * itself is interrupted.
     */
    private void stopThread() {
        if (sendThread != null) {
            try {
                sendThread.interrupt();
                sendThread.join();
            } catch (InterruptedException e) {
                // Catching the exception cleared the caller's interrupt flag, so it is set again
                // here.
                Thread.currentThread().interrupt();
            } finally {
                sendThread = null;
            }
        }
    }

    /**
     * Last frame read from the buffer; only the send thread uses it.
     */
    private Frame mCurrentItem;
    /**
     * Absolute buffer index to read next; starts at 0, so reading begins at the oldest frame still
     * within reach.
     */
    private long mMessageIndex;


    /**
     * Creates and starts the send thread only while sendThread is unset; calls made while a thread
     * exists do nothing.
     */
    void start() {
        if (sendThread == null) {
            sendThread = new Thread() {
                @Override
                public void run() {
                    notifyState(Streamer.CONNECTION_STATE.INITIALIZED, Streamer.STATUS.SUCCESS);

                    StreamBuffer streamBuffer = owner.getStreamBuffer();
                    SrtSender srtSender = owner.getSrtSender();

                    // No socket exists yet on these early exits, so DISCONNECTED is reported
                    // directly rather than through closeSocket.
                    if (streamBuffer == null || srtSender == null) {
                        notifyState(Streamer.CONNECTION_STATE.DISCONNECTED, Streamer.STATUS.UNKNOWN_FAIL);
                        return;
                    }

                    int videoStreamType = 0;
                    byte[] videoConfig = new byte[0];
                    // Video setup is needed only when video is sent. A missing config or a MIME
                    // type other than AVC or HEVC ends the thread before any socket is created.
                    if (config.mode != Streamer.MODE.AUDIO_ONLY) {
                        StreamBuffer.CodecConfig videoCodecConfig = streamBuffer.getVideoConfig();
                        if (videoCodecConfig == null) {
                            notifyState(Streamer.CONNECTION_STATE.DISCONNECTED, Streamer.STATUS.UNKNOWN_FAIL);
                            return;
                        }

                        if (videoCodecConfig.type.equals("video/avc")) {
                            videoStreamType = 0x1B;
                            byte[] sps = ByteUtils.concat(videoCodecConfig.sps, START_CODE);
                            byte[] pps = ByteUtils.concat(videoCodecConfig.pps, START_CODE);
                            // AVC block layout: AUD_PREFIX, SPS, start code, PPS, start code.
                            videoConfig = ByteUtils.concat(ByteUtils.concat(AUD_PREFIX, sps), pps);
                        } else if (videoCodecConfig.type.equals("video/hevc")) {
                            videoStreamType = 0x24;
                            byte[] vps = ByteUtils.concat(videoCodecConfig.vps, START_CODE);
                            byte[] sps = ByteUtils.concat(videoCodecConfig.sps, START_CODE);
                            byte[] pps = ByteUtils.concat(videoCodecConfig.pps, START_CODE);

                            // HEVC block layout: start code, VPS, start code, SPS, start code,
                            // PPS, start code.
                            videoConfig = ByteUtils.concat(START_CODE, vps);
                            videoConfig = ByteUtils.concat(videoConfig, sps);
                            videoConfig = ByteUtils.concat(videoConfig, pps);
                        } else {
                            notifyState(Streamer.CONNECTION_STATE.DISCONNECTED, Streamer.STATUS.UNKNOWN_FAIL);
                            return;
                        }
                    }

                    int audioStreamType = 0;
                    int frequencyIndex = 0;
                    int channelCount = 0;
                    // In VIDEO_ONLY mode these defaults are kept and passed nowhere that matters,
                    // because no AAC frames are sent.
                    int objectType = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
                    if (config.mode != Streamer.MODE.VIDEO_ONLY) {
                        StreamBuffer.AacConfig aacCodecConfig = streamBuffer.getAudioConfig();
                        if (aacCodecConfig == null) {
                            notifyState(Streamer.CONNECTION_STATE.DISCONNECTED, Streamer.STATUS.UNKNOWN_FAIL);
                            return;
                        }
                        audioStreamType = 0x0F;
                        // These fields were decoded from the AudioSpecificConfig bytes by
                        // StreamBuffer.setAudioConfig.
                        objectType = aacCodecConfig.objectType;
                        frequencyIndex = aacCodecConfig.frequencyIndex;
                        channelCount = aacCodecConfig.channelCount;
                    }

                    // Encryption is requested only for a passphrase of 10 to 64 characters with a
                    // key length of 16, 24 or 32. Otherwise the socket is opened unencrypted, even
                    // though the passphrase is still passed.
                    boolean encrypted = (config.passphrase != null) &&
                            (config.passphrase.length() >= 10) &&
                            (config.passphrase.length() <= 64) &&
                            ((config.pbkeylen == 16) || (config.pbkeylen == 24) || (config.pbkeylen == 32));

                    try {
                        // After each blocking native step the state is checked as well, so a
                        // release during setup aborts right away. The finally block unregisters
                        // the socket id on every exit.
                        srtSender.register(socketId);
                        if (srtSender.srtSocket(socketId, encrypted, config.passphrase, config.pbkeylen, config.latency, config.maxbw) == -1 || state == ConnectionState.CLOSED) {
                            throw new ConnectionAbort();
                        }
                        if (srtSender.srtConnect(socketId, config.host, config.port) == -1 || state == ConnectionState.CLOSED) {
                            throw new ConnectionAbort();
                        }

                        notifyState(Streamer.CONNECTION_STATE.CONNECTED, Streamer.STATUS.SUCCESS);

                        // The first table send happens before SETUP is reported, and starts the
                        // resend timer.
                        int sent = srtSender.sendPatPmt(socketId, videoStreamType, audioStreamType);
                        if (sent == -1 || state == ConnectionState.CLOSED) {
                            throw new ConnectionAbort();
                        }

                        lastPatTime = System.nanoTime();
                        notifyState(Streamer.CONNECTION_STATE.SETUP, Streamer.STATUS.SUCCESS);

                        // The loop ends only on interrupt or ConnectionAbort. While the state is
                        // CLOSED the body does nothing and the loop keeps turning until stopThread
                        // interrupts it.
                        while (!isInterrupted()) {
                            if (state != ConnectionState.CLOSED) {
                                long timeNow = System.nanoTime();
                                // Example: lastPatTime 0 ns and timeNow 150,000,000 ns give 150
                                // ms, which is over 100, so the tables are resent.
                                if (TimeUnit.NANOSECONDS.toMillis(timeNow - lastPatTime) > PAT_INTERVAL_MS) {
                                    sent = srtSender.sendPatPmt(socketId, videoStreamType, audioStreamType);
                                    if (sent == -1) {
                                        throw new ConnectionAbort();
                                    }
                                    bytesSent += sent;
                                    lastPatTime = timeNow;
                                }

                                // getFrame may jump ahead when this reader lags by more than
                                // maxReadLag. Taking the next index from the returned frame's own
                                // index drops the frames that were skipped.
                                mCurrentItem = streamBuffer.getFrame(mMessageIndex);
                                if (mCurrentItem == null) {
                                    // Polls every 100 ms while no new frame exists. An interrupt
                                    // during the sleep throws InterruptedException and ends the
                                    // thread.
                                    sleep(100);
                                    continue;
                                }

                                mMessageIndex = mCurrentItem.getIndex() + 1;

                                Frame.FrameType frameType = mCurrentItem.getType();
                                // The first frame fixes the time origin and triggers the single
                                // RECORD notification.
                                if (firstTimestamp == 0) {
                                    firstTimestamp = mCurrentItem.getTimestamp();
                                    notifyState(Streamer.CONNECTION_STATE.RECORD, Streamer.STATUS.SUCCESS);
                                }

                                long timestamp = mCurrentItem.getTimestamp() - firstTimestamp;

                                // Frames stamped earlier than the first frame give a negative
                                // offset and are skipped.
                                if (timestamp >= 0) {
                                    if ((frameType == Frame.FrameType.AUDIO) && (config.mode != Streamer.MODE.VIDEO_ONLY)) {
                                        if (state != ConnectionState.CLOSED) {

                                            // The offset is divided by 1000 and passed with the
                                            // constant 1000. The final flag is true only in
                                            // AUDIO_ONLY mode.
                                            sent = srtSender.sendAacFrame(socketId, objectType, frequencyIndex, channelCount,
                                                    timestamp / 1000, 1000, mCurrentItem.getData(), config.mode == Streamer.MODE.AUDIO_ONLY);

                                            if (sent == -1) {
                                                throw new ConnectionAbort();
                                            }

                                            bytesSent += sent;
                                            audioFrames++;
                                        }
                                    } else if ((frameType == Frame.FrameType.VIDEO) && (config.mode != Streamer.MODE.AUDIO_ONLY)) {
                                        if (state != ConnectionState.CLOSED) {
                                            // Every video frame carries the full parameter-set
                                            // block along with its key-frame flag.
                                            sent = srtSender.sendVideoFrame(socketId, videoStreamType, videoConfig, timestamp / 1000, 1000, mCurrentItem.getData(), mCurrentItem.isKeyFrame());
                                            if (sent == -1) {
                                                throw new ConnectionAbort();
                                            }
                                            bytesSent += sent;
                                            videoFrames++;
                                        }
                                    }
                                }
                            }
                        }

                    } catch (InterruptedException ie) {
                        // Sets the interrupt flag again before the thread exits.
                        Thread.currentThread().interrupt();
                    }  catch (ConnectionAbort ex) {
                        // ignore
                    } finally {
                        // If release already closed the socket, this call does nothing and the
                        // SUCCESS status already reported stands. Otherwise, after an abort,
                        // CONN_FAIL is reported.
                        closeSocket(Streamer.STATUS.CONN_FAIL);
                        srtSender.unregister(socketId);
                    }
                }
            };
            sendThread.start();
        }
    }


    /**
     * Does nothing when owner is null.
     */
    private void notifyState(Streamer.CONNECTION_STATE state, Streamer.STATUS status) {
        if (owner != null) {
            owner.onStateChanged(socketId, state, status);
        }
    }

    /**
     * Synchronized so the send thread's finally block and release cannot both close the socket.
     * The first caller wins, and only its status is reported.
     */
    private synchronized void closeSocket(Streamer.STATUS status) {
        if (state != ConnectionState.CLOSED) {
            state = ConnectionState.CLOSED;
            SrtSender srtSender = owner.getSrtSender();
            if (srtSender != null) {
                srtSender.srtClose(socketId);
            }
            notifyState(Streamer.CONNECTION_STATE.DISCONNECTED, status);
        }
    }

    @Override
    void release() {
        // Closing first sets CLOSED, so the send thread stops sending; stopThread then interrupts
        // it and waits for it to finish.
        closeSocket(Streamer.STATUS.SUCCESS);
        stopThread();
    }

    @Override
    long getBytesSent() {
        return bytesSent;
    }

    @Override
    long getAudioErrors() {
        return 0;
    }

    @Override
    long getAudioFrames() {
        return audioFrames;
    }

    @Override
    long getVideoErrors() {
        return 0;
    }

    @Override
    long getVideoFrames() {
        return videoFrames;
    }

    @Override
    long getFramesDropped() {
        return 0;
    }

    /**
     * Thrown inside the send thread to jump to the cleanup path when a native call returns -1 or
     * the state has become CLOSED.
     */
    private static class ConnectionAbort extends Exception {
    };
}
