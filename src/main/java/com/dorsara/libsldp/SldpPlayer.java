/*
 * Drives playback of one live stream connection at a time, choosing which video and audio streams
 * to request from ConnectionManager and passing ready buffers to a Player it builds. A caller
 * opens a connection with createStream, and ConnectionManager then calls back through the
 * StreamListener methods. onStreamInfoReceived sorts the offered streams, narrows the requested
 * mode and, for SLDP addresses, sends the first play request and starts a probe timer.
 * onBufferReady and onBufferRelease then use the shared mState and mProbeStep fields to start
 * playback, probe the bandwidth of the next stream up and switch to it. A private HandlerThread
 * backs the player and delayed probe resumes, and release() nulls mHandler so that every other
 * public method then throws IllegalStateException.
 */
package com.dorsara.libsldp;

import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * An instance holds at most one connection, because createStream returns -1 while mConnections has
 * an entry.
 */
public class SldpPlayer implements StreamListener {
    private static final String TAG = "SldpPlayer";
    /**
     * Milliseconds before the first probe timer tick; QUERY_PERIOD is the gap in milliseconds
     * between later ticks.
     */
    private static final int INITIAL_DELAY = 5000;
    private static final int QUERY_PERIOD = 1000;
    /**
     * The first probe lasts START_PROBE_DURATION ms and doubles after each good result while still
     * below MAX_PROBE_DURATION, so probes run 1000, 2000, 4000 and 8000 ms. The 8000 ms result
     * then moves the probe on to the next stream up.
     */
    private static final int START_PROBE_DURATION = 1000;
    private static final int MAX_PROBE_DURATION = 5000;

    /**
     * Phase of the bandwidth probe: INITIAL lets the next tick start a probe, SUSPENDED makes the
     * tick do nothing, and any other step makes the tick check for probe results.
     */
    private enum STEP {
        INITIAL,
        IN_PROGRESS,
        DO_NEXT,
        DONE,
        SUSPENDED
    }
    /**
     * Written on the probe Timer's own thread as well as by the callbacks and the public methods.
     */
    private STEP mProbeStep = STEP.INITIAL;

    public enum CONNECTION_STATE {
        INITIALIZED,
        CONNECTED,
        SETUP,
        PLAY,
        DISCONNECTED
    }

    public enum MODE {
        AUDIO_ONLY,
        VIDEO_ONLY,
        AUDIO_VIDEO
    }

    public enum STREAM_TYPE {
        UNKNOWN,
        VIDEO,
        AUDIO
    }

    public enum STATUS {
        SUCCESS,
        CONN_FAIL,
        AUTH_FAIL,
        HANDSHAKE_FAIL,
        CODEC_ERROR,
        NO_VIDEO_TRACK,
        NO_AUDIO_TRACK,
        NO_DATA,
        UNKNOWN_FAIL
    }

    public enum PLAYBACK_STATE {
        BUFFERING,
        PLAYING,
        UPDATING_VIDEO,
        FAILED
    }

    public interface PlayerListener {
        Handler getHandler();
        void onRtmpMeta(int connectionId, JSONObject metaObj);
        void onIcyMeta(int connectionId, byte[] meta_str);
        void onPlaybackStateChanged(PLAYBACK_STATE playback_state, SldpPlayer.STATUS status, String info);
        void onConnectionStateChanged(int connectionId, CONNECTION_STATE connection_state, STATUS status, JSONObject info);
    }

    private Player mPlayer;
    private StreamBuffer mVideoStream;
    /**
     * Keyed by connection id; createStream fills all three maps together, and release() and
     * releaseConnection clear them together.
     */
    private Map<Integer, StreamConfig> mConnections = new ConcurrentHashMap<>();
    /**
     * Video and audio streams of each connection, ordered by BufferComparator; findLowest takes
     * the first element and findHighest the last.
     */
    private Map<Integer, NavigableSet<StreamBuffer>> mVideos = new ConcurrentHashMap<>();
    private Map<Integer,NavigableSet<StreamBuffer>> mAudios = new ConcurrentHashMap<>();
    private Surface mSurface;
    private Timer mTimer;
    /**
     * Stream being probed or about to be switched to. It is set in onBufferReady while in PROBE,
     * and cleared by suspendProbe or by onBufferRelease on the final switch.
     */
    private StreamBuffer mNextVideoStream;
    /**
     * Duration in ms sent with the next probe request. The timer task doubles it, and suspendProbe
     * resets it, as does moving the probe to another stream.
     */
    private int mProbeDuration = START_PROBE_DURATION;
    private PlayerListener mListener;
    private StreamBuffer mAudioStream;
    /**
     * Playback phase that decides what onBufferReady does with a ready video buffer: INITIAL and
     * WILL_SWITCH play it, WILL_GO_DOWN plays it as lowest, PROBE treats another stream as the
     * probe target, and PLAY_ONE and STARVATION ignore it.
     */
    private enum STATE {
        INITIAL,
        PLAY_ONE,
        WILL_SWITCH,
        WILL_GO_DOWN,
        STARVATION,
        PROBE
    }
    private STATE mState = STATE.INITIAL;
    /**
     * Started in the constructor; its looper backs mHandler, which is passed to each Player and
     * used by resumeProbe.
     */
    private HandlerThread mHandlerThread = new HandlerThread("com.dorsara.sldp_player");
    private Handler mHandler;

    public void setListener(PlayerListener listener) {
        // Only release() sets mHandler to null, so this check serves as the released flag in each
        // public method.
        if (mHandler == null) {
            throw new IllegalStateException("After release(), player is no longer available");
        }
        mListener = listener;
    }

    public void setSurface(Surface surface) {
        if (mHandler == null) {
            throw new IllegalStateException("After release(), player is no longer available");
        }
        mSurface = surface;
    }

    public Size getSize() {
        if (mHandler == null) {
            throw new IllegalStateException("After release(), player is no longer available");
        }
        // Null until a video buffer has become ready, so audio-only playback always gets null.
        return mVideoStream != null ? mVideoStream.getSize() : null;
    }

    public static class Size {
        public int width;
        public int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public double getRatio() {
            // The division is done in double, so a zero height gives Infinity, or NaN when the
            // width is zero too.
            return ((double)width / height);
        }

        @Override
        public String toString() {
            // Locale.ENGLISH keeps the digits ASCII, giving for example 1280x720.
            return String.format(Locale.ENGLISH, "%1$dx%2$d", width, height);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            Size size = (Size)obj;
            return (width == size.width && height == size.height);
        }
    }

    /**
     * getStreams fills size only for VIDEO entries.
     */
    public static class StreamInfo {
        public int id;
        public STREAM_TYPE type;
        public Size size;
    }

    /**
     * Builds a fresh list from ConnectionManager's current stream info on each call, so it covers
     * every offered stream of the given type, not only those sorted into mVideos or mAudios.
     */
    public List<StreamInfo> getStreams(int connectionId, STREAM_TYPE stream_type) {
        if (mHandler == null) {
            throw new IllegalStateException("After release(), player is no longer available");
        }
        List<StreamInfo> list = new ArrayList<>();
        Collection<StreamBuffer> buffers = ConnectionManager.INSTANCE.getStreamInfo(connectionId);
        for (StreamBuffer b : buffers) {
            if (b.getType() == stream_type) {
                StreamInfo info = new StreamInfo();
                info.id = b.getStreamId();
                info.type = b.getType();
                // Audio entries keep a null size.
                if (stream_type == STREAM_TYPE.VIDEO) {
                    info.size = b.getSize();
                }
                list.add(info);
            }
        }
        return list;
    }

    public void playStream(int connectionId, int streamId) {
        if (mHandler == null) {
            throw new IllegalStateException("After release(), player is no longer available");
        }
        // A pending switch or a starvation recovery is not interrupted, so the request is dropped.
        if (mState == STATE.WILL_SWITCH || mState == STATE.STARVATION) {
            return;
        }
        // A manual choice stops automatic probing, and the step stays SUSPENDED until
        // setAutoQuality because no resumeProbe is posted here. With a non-adaptive player nothing
        // else happens.
        suspendProbe();
        if (mPlayer != null && mPlayer.isAdaptive()) {
            Collection<StreamBuffer> buffers = ConnectionManager.INSTANCE.getStreamInfo(connectionId);
            for (StreamBuffer b : buffers) {
                // Asking for the stream that is already playing does nothing, so no switch state
                // is entered.
                if (b.getStreamId() == streamId && b.getState() == StreamBuffer.STATE.PLAY) {
                    Log.d(TAG, String.format("ignore %d %s %s %s", b.getStreamId(), b.getStream(), b.getType(), b.getState()));
                    return;
                }
            }
            // WILL_SWITCH makes onBufferReady adopt the next ready video buffer as mVideoStream
            // and play it.
            mState = STATE.WILL_SWITCH;
            ConnectionManager.INSTANCE.playStream(connectionId, new BaseConnection.PlayRequest(streamId, 0, 0));
        }
    }

    public void setAutoQuality() {
        if (mHandler == null) {
            throw new IllegalStateException("After release(), player is no longer available");
        }
        // The step is reset to INITIAL after 5 s, so the first automatic step comes at the next
        // timer tick after that.
        suspendProbe();
        resumeProbe(5 * 1000);
    }

    public SldpPlayer() {
        // getLooper() needs a running thread, so start() comes first.
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
    }

    /**
     * Releases every connection, then the player, then drops queued handler work before the thread
     * quits. After this every public method throws.
     */
    public void release() {
        Log.v(TAG, "release SldpPlayer");
        // Each connection is released with ConnectionManager before the local maps are cleared.
        for (Integer id : mConnections.keySet()) {
            ConnectionManager.INSTANCE.releaseConnection(id);
        }
        mConnections.clear();
        mVideos.clear();
        mAudios.clear();
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mHandler != null) {
            // A null token removes every pending callback and message, including a queued
            // resumeProbe.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        stopHandlerThread();
        Log.v(TAG, "SldpPlayer released");
    }

    private void stopHandlerThread() {
        if (mHandlerThread != null) {
            Log.v(TAG, "quit handlerThread");
            // quit() stops the looper without running the messages still queued. join waits at
            // most 500 ms, so release() can return while the thread is still alive.
            boolean result = mHandlerThread.quit();
            Log.v(TAG, "stop handlerThread " + result);
            try {
                mHandlerThread.join(500);
                Log.v(TAG, "join handlerThread " + mHandlerThread.isAlive());
            } catch (InterruptedException e) {
                // Restores the interrupt flag that the interrupted join cleared, so callers can
                // still see it.
                Thread.currentThread().interrupt();
            } finally {
                // Cleared in finally so that a second release() skips this block.
                mHandlerThread = null;
            }
            Log.v(TAG, "handlerThread stopped");
        }
    }

    public int createStream(StreamConfig streamConfig) {
        if (mHandler == null) {
            throw new IllegalStateException("After release(), player is no longer available");
        }
        Log.v(TAG, String.format("Running on %s %s %d", android.os.Build.MANUFACTURER, android.os.Build.MODEL, android.os.Build.VERSION.SDK_INT));
        if (!mConnections.isEmpty()) {
            // only one connection at a time
            return -1;
        }
        // State left from an earlier connection is reset here rather than in releaseConnection.
        mState = STATE.INITIAL;
        mProbeStep = STEP.INITIAL;
        SCHEME scheme = findScheme(streamConfig.uri);
        // Video is required unless findScheme maps the address to ICECAST or the caller asked for
        // AUDIO_ONLY.
        if (mSurface == null && scheme != SCHEME.ICECAST && streamConfig.mode != MODE.AUDIO_ONLY) {
            throw new IllegalArgumentException("Passed null surface, but requested video playback");
        }
        // An id of -1 leaves the maps untouched and is returned as it is.
        int connectionId = ConnectionManager.INSTANCE.createConnection(streamConfig, this, mListener);
        if (connectionId != -1) {
            mConnections.put(connectionId, streamConfig);
            // Each connection starts with empty sorted sets, which onStreamInfoReceived fills.
            mVideos.put(connectionId, new TreeSet<>(new BufferComparator()));
            mAudios.put(connectionId, new TreeSet<>(new BufferComparator()));
        }
        return connectionId;
    }

    public void releaseConnection(int connectionId) {
        if (mHandler == null) {
            throw new IllegalStateException("After release(), player is no longer available");
        }
        // The player and probe timer belong to the single connection, so they are torn down with
        // it.
        ConnectionManager.INSTANCE.releaseConnection(connectionId);
        mConnections.remove(connectionId);
        mVideos.remove(connectionId);
        mAudios.remove(connectionId);
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    public void onStreamInfoReceived(int connectionId) {
        // Only the first stream-info event builds a player; later ones are logged and dropped
        // while mPlayer exists.
        if (mPlayer != null) {
            Log.w(TAG, "Ignore stream info");
            return;
        }
        StreamConfig config = mConnections.get(connectionId);
        NavigableSet<StreamBuffer> videos = mVideos.get(connectionId);
        NavigableSet<StreamBuffer> audios = mAudios.get(connectionId);
        // Missing entries, for a released or unknown id, make the event do nothing.
        if (config != null && videos != null && audios != null) {
            Collection<StreamBuffer> buffers = ConnectionManager.INSTANCE.getStreamInfo(connectionId);
            // Streams of any other type, such as UNKNOWN, go into neither set.
            for (StreamBuffer b : buffers) {
                Log.d(TAG, String.format("%d %s %s %s", b.getStreamId(), b.getStream(), b.getType(), b.getState()));
                if (b.getType() == STREAM_TYPE.VIDEO) {
                    videos.add(b);
                }
                else if (b.getType() == STREAM_TYPE.AUDIO) {
                    audios.add(b);
                }
            }
            // fact_mode is what the server offers; two videos and no audio, for example, give
            // VIDEO_ONLY. With no streams at all, the connection is reported DISCONNECTED with
            // UNKNOWN_FAIL.
            MODE fact_mode;
            if (videos.size() > 0 && audios.size() > 0) {
                fact_mode = MODE.AUDIO_VIDEO;
            }
            else if (videos.size() > 0) {
                fact_mode = MODE.VIDEO_ONLY;
            }
            else if (audios.size() > 0) {
                fact_mode = MODE.AUDIO_ONLY;
            }
            else {
                notifyOnStateChange(connectionId, CONNECTION_STATE.DISCONNECTED, STATUS.UNKNOWN_FAIL);
                return;
            }
            // Narrows the requested mode to what exists. AUDIO_VIDEO becomes fact_mode, while a
            // single-track request fails with NO_VIDEO_TRACK or NO_AUDIO_TRACK when its track is
            // missing. config is the object stored in mConnections, so later code sees the
            // narrowed mode.
            switch (config.mode) {
                case AUDIO_VIDEO:
                    config.mode = fact_mode;
                    break;
                case VIDEO_ONLY:
                    if (fact_mode == MODE.AUDIO_ONLY) {
                        notifyOnStateChange(connectionId, CONNECTION_STATE.DISCONNECTED, STATUS.NO_VIDEO_TRACK);
                        return;
                    } else {
                        config.mode = MODE.VIDEO_ONLY;
                        break;
                    }
                case AUDIO_ONLY:
                    if (fact_mode == MODE.VIDEO_ONLY) {
                        notifyOnStateChange(connectionId, CONNECTION_STATE.DISCONNECTED, STATUS.NO_AUDIO_TRACK);
                        return;
                    } else {
                        config.mode = MODE.AUDIO_ONLY;
                        break;
                    }
                default:
                    throw new IllegalArgumentException();
            }
            // Built only after the mode is settled, because createPlayer passes config.mode and
            // the highest video size to the player.
            mPlayer = createPlayer(connectionId, mSurface, config);
            SCHEME scheme = findScheme(config.uri);
            // Only SLDP needs an explicit play request and a probe here; the other schemes get
            // neither from this method.
            if (scheme == SCHEME.SLDP) {
                sendPlay(connectionId, config);
                maybeStartProbe(connectionId);
            }
        }
    }

    private void notifyOnStateChange(int connectionId, CONNECTION_STATE connection_state, STATUS status) {
        ConnectionManager.INSTANCE.notifyOnStateChange(connectionId, connection_state, status, new JSONObject());
    }

    /**
     * Sends one request per wanted track in a single playStreams call. Each request starts at
     * config.offsetMs and carries a zero duration, the value every non-probe request in this class
     * uses.
     */
    private void sendPlay(int connectionId, StreamConfig config) {
        NavigableSet<StreamBuffer> videos = mVideos.get(connectionId);
        NavigableSet<StreamBuffer> audios = mAudios.get(connectionId);
        if (videos != null && audios != null) {
            Vector<BaseConnection.PlayRequest> rq = new Vector<>();
            if (config.mode != MODE.AUDIO_ONLY) {
                StreamBuffer first_video = null;
                if (config.initialResolution != null) {
                    // floor returns the greatest video ordered at or below a placeholder buffer of
                    // the initialResolution size. It is null when every video orders above it, and
                    // then the first video is used.
                    first_video = videos.floor(StreamBuffer.createFakeBuffer(config.initialResolution.width, config.initialResolution.height));
                }
                if (first_video == null) {
                    Iterator<StreamBuffer> it = videos.iterator();
                    if (it.hasNext()) {
                        first_video = it.next();
                    }
                }
                if (first_video != null) {
                    rq.add(new BaseConnection.PlayRequest(first_video.getStreamId(), config.offsetMs, 0));
                }
            }
            if (config.mode != MODE.VIDEO_ONLY) {
                // Only the first audio stream in order is requested.
                Iterator<StreamBuffer> it = audios.iterator();
                if (it.hasNext()) {
                    StreamBuffer first_audio = it.next();
                    rq.add(new BaseConnection.PlayRequest(first_audio.getStreamId(), config.offsetMs, 0));
                }
            }
            ConnectionManager.INSTANCE.playStreams(connectionId, rq);
        }
    }

    /**
     * Probing needs video and at least two video streams; otherwise no timer is created.
     */
    private void maybeStartProbe(final int connectionId) {
        final StreamConfig config = mConnections.get(connectionId);
        NavigableSet<StreamBuffer> videos = mVideos.get(connectionId);
        if (config != null && videos != null) {
            if (config.mode == MODE.AUDIO_ONLY || videos.size() < 2) {
                Log.v(TAG, "Probe not started; mode=" + config.mode + "; videos count=" + videos.size());
                return;
            }
            // java.util.Timer runs the task on its own thread, not on mHandler's, first after
            // INITIAL_DELAY and then every QUERY_PERIOD ms.
            mTimer = new Timer();
            mProbeStep = STEP.INITIAL;
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Nothing happens before the first video plays or while probing is suspended.
                    if (mVideoStream == null || mProbeStep == STEP.SUSPENDED)
                        return;
                    // On the last, highest stream there is nothing to probe, so the step is held
                    // at INITIAL.
                    if (mVideoStream == findHighest(connectionId)) {
                        mProbeStep = STEP.INITIAL;
                    } else if (mProbeStep == STEP.INITIAL) {
                        if (mVideoStream != null) {
                            StreamBuffer higher = findHigher(mVideoStream);
                            // Only a stopped higher stream is probed. Its request carries
                            // mProbeDuration as the duration instead of the zero used for normal
                            // play.
                            if (higher.getState() == StreamBuffer.STATE.STOP) {
                                Log.d(TAG, "Want probe from " + mVideoStream.getStream() + " to " + higher.getStream() + " for " + mProbeDuration);
                                mState = STATE.PROBE;
                                mProbeStep = STEP.IN_PROGRESS;
                                ConnectionManager.INSTANCE.playStream(connectionId, new BaseConnection.PlayRequest(higher.getStreamId(), 0, mProbeDuration));
                            }
                        }
                    } else {
                        // Results are read only after onBufferReady has set mNextVideoStream and
                        // both streams' metrics report the probe done.
                        if (mVideoStream != null && mNextVideoStream != null) {
                            Metrics metrics = mVideoStream.metrics();
                            Metrics nextMetrics = mNextVideoStream.metrics();
                            if (nextMetrics.isProbeDone() &&
                                metrics.isProbeDone()) {

                                metrics.onGetProbeResults();
                                nextMetrics.onGetProbeResults();
                                // Dividing bytes by 128 gives kilobits (8 bits per byte, 1024 bits
                                // per kilobit), and dividing by seconds gives kbit/s. The
                                // getProbeRealTimeMs rates use the time actually taken, and the
                                // probeDurationMs rates use the requested probe length. For
                                // example, 256000 bytes over 2000 ms real time gives 256000 / 128
                                // / 2 = 1000 kbit/s.
                                double max_bandwidth = (double) metrics.bytesProbe / 128 / ((double) metrics.getProbeRealTimeMs() / 1000);
                                double current_bandwidth = (double) metrics.bytesProbe / 128 / ((double) metrics.probeDurationMs / 1000);
                                double up_bandwidth = (double) nextMetrics.bytesProbe / 128 / ((double) nextMetrics.getProbeRealTimeMs() / 1000);
                                double next_bandwidth = (double) nextMetrics.bytesProbe / 128 / ((double) nextMetrics.probeDurationMs / 1000);
                                double total_bandwidth = up_bandwidth + max_bandwidth;
                                // When the two streams together deliver less than their
                                // nominal rates together, the link cannot carry the upgrade, so
                                // probing pauses and restarts 10 s later.
                                if (total_bandwidth < current_bandwidth + next_bandwidth) {
                                    suspendProbe();
                                    resumeProbe(10 * 1000);
                                } else if (mProbeDuration < MAX_PROBE_DURATION) {
                                    mProbeStep = STEP.DO_NEXT;
                                    mProbeDuration *= 2;
                                    mNextVideoStream.cancel();
                                } else {
                                    // After a good long probe, the target moves one stream higher,
                                    // but only while that stream's height stays within
                                    // config.resolutionLimit. The new target starts again at
                                    // START_PROBE_DURATION.
                                    StreamBuffer higher = findHigher(mNextVideoStream);
                                    if (higher != null && config.resolutionLimit.height >= higher.getSize().height) {
                                        mProbeDuration = START_PROBE_DURATION;
                                        mProbeStep = STEP.DO_NEXT;
                                        mNextVideoStream.cancel();
                                        mNextVideoStream = higher;
                                        ConnectionManager.INSTANCE.playStream(connectionId, new BaseConnection.PlayRequest(mNextVideoStream.getStreamId(), 0, mProbeDuration));
                                    } else {
                                        // Otherwise the probed stream becomes the switch target.
                                        // WILL_SWITCH and DONE make onBufferRelease request it for
                                        // full play, and onBufferReady then plays it.
                                        mProbeDuration = START_PROBE_DURATION;
                                        mState = STATE.WILL_SWITCH;
                                        mProbeStep = STEP.DONE;
                                        mNextVideoStream.cancel();
                                    }
                                }
                            }
                        }
                    }
                }
            }, INITIAL_DELAY, QUERY_PERIOD);
        }
    }

    /**
     * Low and critical buffer levels trigger no action here; only ready and release events drive
     * the state.
     */
    @Override
    public void onLowBuffer(StreamBuffer b, long audio_ms) {

    }

    @Override
    public void onCriticalBuffer(StreamBuffer b, long audio_ms) {

    }

    @Override
    public void onBufferReady(StreamBuffer b) {
        // Buffers that become ready before onStreamInfoReceived builds the player, or after it is
        // released, are dropped.
        if (mPlayer == null) {
            Log.v(TAG, "Ignore buffer ready");
            return;
        }
        // The type comes from ConnectionManager rather than b.getType(), and an UNKNOWN type
        // matches neither case, so it is ignored.
        STREAM_TYPE stream_type = ConnectionManager.INSTANCE.getStreamType(b.getConnectionId(), b.getStreamId());
        switch (stream_type) {
            case VIDEO:
                switch (mState) {
                    // The first ready video, or the target of a switch, becomes the playing stream
                    // and moves the state to PLAY_ONE.
                    case WILL_SWITCH:
                    case INITIAL:
                        mVideoStream = b;
                        mState = STATE.PLAY_ONE;
                        mPlayer.playVideo(b);
                        Log.d(TAG, "play" + mVideoStream.getStream() + "; state=" + mState);
                        break;
                    // Adopts the buffer in the same way but hands it to playLowestVideo.
                    case WILL_GO_DOWN:
                        mVideoStream = b;
                        mState = STATE.PLAY_ONE;
                        mPlayer.playLowestVideo(b);
                        break;
                    case PROBE:
                        // A buffer from a stream other than the playing one is the probe target.
                        // Both streams start a probe of mProbeDuration when their metrics allow
                        // it, so the timer can compare the two.
                        if (!b.getStream().equals(mVideoStream.getStream())) {
                            mNextVideoStream = b;
                            if (mNextVideoStream.metrics().canStartProbe()) {
                                mNextVideoStream.metrics().startProbe(mProbeDuration);
                            }
                            if (mVideoStream.metrics().canStartProbe()) {
                                mVideoStream.metrics().startProbe(mProbeDuration);
                            }
                        }
                        break;
                    // While one stream plays, further ready video buffers change nothing.
                    case PLAY_ONE:
                    case STARVATION:
                        break;
                }
                break;
            case AUDIO:
                // Each ready audio buffer replaces mAudioStream and goes to the player, whatever
                // mState is.
                mAudioStream = b;
                mPlayer.playAudio(b);
                break;
        }
    }

    @Override
    public void onBufferRelease(StreamBuffer b) {
        Log.d(TAG, "onBufferRelease: connection_id=" + b.getConnectionId() + "; stream=" + b.getStream());
        // Starvation recovery: once every tracked stream has stopped, a new player is built and
        // playback restarts from the lowest video.
        if (mState == STATE.STARVATION) {
            boolean restart_play = false;
            if (mVideoStream != null && mAudioStream != null) {
                restart_play = (mVideoStream.getState() == StreamBuffer.STATE.STOP &&
                                mAudioStream.getState() == StreamBuffer.STATE.STOP);
            }
            else if (mVideoStream != null) {
                restart_play = (mVideoStream.getState() == StreamBuffer.STATE.STOP);
            }
            else if (mAudioStream != null) {
                restart_play = (mAudioStream.getState() == StreamBuffer.STATE.STOP);
            }
            if (restart_play) {
                // This path expects the old player to be gone already; a live one raises
                // RuntimeException.
                if (mPlayer != null) {
                    throw new RuntimeException();
                }
                StreamConfig config = mConnections.get(b.getConnectionId());
                if (config != null) {
                    mPlayer = createPlayer(b.getConnectionId(), mSurface, config);
                    mState = STATE.INITIAL;
                    if (mVideoStream != null) {
                        // If the lowest video is still running, it is cancelled and no play
                        // request is sent in this call.
                        mVideoStream = findLowest(b.getConnectionId());
                        if (mVideoStream.getState() != StreamBuffer.STATE.STOP) {
                            mVideoStream.cancel();
                            return;
                        }
                    }
                    // Both tracks restart at toleranceMs minus bufferingMs; for example, 3000 and
                    // 1000 give an offset of 2000.
                    int offset = config.toleranceMs - config.bufferingMs;
                    if (mAudioStream != null) {
                        ConnectionManager.INSTANCE.playStream(b.getConnectionId(), new BaseConnection.PlayRequest(mAudioStream.getStreamId(), offset, 0));
                    }
                    if (mVideoStream != null) {
                        ConnectionManager.INSTANCE.playStream(b.getConnectionId(), new BaseConnection.PlayRequest(mVideoStream.getStreamId(), offset, 0));
                    }
                }
            }
        }
        else if (b == mNextVideoStream) {
            if (mState == STATE.WILL_SWITCH && mProbeStep == STEP.DONE) {
                // Cleared before the request so that this stream is no longer treated as the probe
                // target.
                mNextVideoStream = null;
                ConnectionManager.INSTANCE.playStream(b.getConnectionId(), new BaseConnection.PlayRequest(b.getStreamId(), 0, 0));
            }
            else if (mState == STATE.PROBE && mProbeStep == STEP.DO_NEXT) {
                ConnectionManager.INSTANCE.playStream(b.getConnectionId(), new BaseConnection.PlayRequest(b.getStreamId(), 0, mProbeDuration));
            }
        }
    }

    @Override
    public void onStarvation(StreamBuffer b) {
    }

    private void cancelActiveBuffer() {
        if (mVideoStream != null) {
            Log.d(TAG, "Cancelled " + mVideoStream.getStream());
            mVideoStream.cancel();
            mVideoStream = null;
        }
    }

    /**
     * Cancels the probe target when one exists. The step stays SUSPENDED until resumeProbe()
     * resets it to INITIAL.
     */
    private void suspendProbe() {
        if (mNextVideoStream != null) {
            Log.d(TAG, "Probe cancelled " + mNextVideoStream.getStream());
            mNextVideoStream.cancel();
            mNextVideoStream = null;
        }
        mProbeStep = STEP.SUSPENDED;
        // Each resume restarts with the shortest probe.
        mProbeDuration = START_PROBE_DURATION;
    }

    private void resumeProbe(int delay) {
        // Runs on mHandler's thread, and release() removes it if it is still pending.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mProbeStep = STEP.INITIAL;
            }
        }, delay);
    }

    /**
     * Throws NoSuchElementException when the connection's video set is empty, and returns null
     * only for an unknown connection.
     */
    private StreamBuffer findLowest(int connectionId) {
        NavigableSet<StreamBuffer> videos = mVideos.get(connectionId);
        if (videos == null) {
            return null;
        }
        return videos.iterator().next();
    }

    /**
     * Returns null for an unknown connection or an empty set.
     */
    private StreamBuffer findHighest(int connectionId) {
        NavigableSet<StreamBuffer> videos = mVideos.get(connectionId);
        if (videos == null || !videos.descendingIterator().hasNext()) {
            return null;
        }
        return videos.descendingIterator().next();
    }

    /**
     * Also null when b is already the last stream in order.
     */
    private StreamBuffer findHigher(StreamBuffer b) {
        NavigableSet<StreamBuffer> videos = mVideos.get(b.getConnectionId());
        if (videos == null) {
            return null;
        }
        return videos.higher(b);
    }

    /**
     * True only for VIDEO_ONLY, and even then false when the manufacturer matches the checked
     * string and the SDK level is above M (API 23).
     */
    private boolean isMediaSyncBanned(MODE mode) {
        return (mode == MODE.VIDEO_ONLY &&
                (!android.os.Build.MANUFACTURER.equalsIgnoreCase("samsung") || Build.VERSION.SDK_INT <= Build.VERSION_CODES.M));
    }

    /**
     * The scheme is only logged; every scheme gets a PlayerV16 on mHandler. mListener is read
     * here, so a later setListener call reaches only players built afterwards.
     */
    private Player createPlayer(int connectionId, Surface surface, StreamConfig config) {
        SCHEME scheme = findScheme(config.uri);
        Log.d(TAG, "scheme=" + scheme);
        Log.d(TAG, "audio/video mode=" + config.mode);
        Player player = createPlayerV16(config);
        player.setListener(mListener);
        player.setBuffering(config.bufferingMs);
        player.setThreshold(config.thresholdMs);
        player.setSurface(surface);
        player.setMode(config.mode);
        // The last video in order sets the maximum video size, and with no video streams none is
        // set.
        StreamBuffer higher = findHighest(connectionId);
        if (higher != null) {
            player.setMaxVideoSize(higher.getSize());
        }
        return player;
    }

    private PlayerV16 createPlayerV16(StreamConfig streamConfig) {
        return new PlayerV16(mHandler);
    }

    private PlayerV23 createPlayerV23(StreamConfig streamConfig) {
        return new PlayerV23(mHandler);
    }

    // will not create player
    public void setVolume(float volume) {
        if (mHandler == null) {
            throw new IllegalStateException("After release(), player is no longer available");
        }
        if (mPlayer != null) {
            mPlayer.setVolume(volume);
        }
    }

    public float getVolume() {
        if (mHandler == null) {
            throw new IllegalStateException("After release(), player is no longer available");
        }
        // Reports 1.0 while no player exists, and a setVolume call made before then is dropped.
        return (mPlayer != null ? mPlayer.getVolume() : 1.f);
    }

    enum SCHEME {
        RTMP,
        SLDP,
        ICECAST,
        UNKNOWN
    }

    static SCHEME findScheme(String connectionUri) {
        Uri uri = Uri.parse(connectionUri);
        String scheme = uri.getScheme();
        if (scheme == null) {
            return SCHEME.UNKNOWN;
        } else if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) {
            return SCHEME.ICECAST;
        } else if (scheme.equalsIgnoreCase("sldp") || scheme.equalsIgnoreCase("sldps") || scheme.equalsIgnoreCase("ws") || scheme.equalsIgnoreCase("wss")) {
            return SCHEME.SLDP;
        } else if (scheme.equalsIgnoreCase("rtmp")) {
            return SCHEME.RTMP;
        } else {
            return SCHEME.UNKNOWN;
        }
    }
}
