package com.dorsara.libstream;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import com.dorsara.libsrtsender.SrtSender;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Captures, encodes into a shared StreamBuffer and sends it over any number of connections: RTMP
 * for rtmp URIs, SRT for srt URIs. Capture and connection states go to the listener's handler.
 */
public abstract class Streamer implements ConnectionHost {
    private static final String TAG = "Streamer";

    public enum MODE {
        AUDIO_VIDEO,
        AUDIO_ONLY,
        VIDEO_ONLY
    }

    public enum AUTH {
        DEFAULT,
        LLNW,
        PERISCOPE
    }

    public enum CONNECTION_STATE {
        INITIALIZED,
        CONNECTED,
        SETUP,
        RECORD,
        DISCONNECTED
    }

    public enum STATUS {
        SUCCESS,
        CONN_FAIL,
        AUTH_FAIL,
        UNKNOWN_FAIL
    }

    public enum CAPTURE_STATE {
        STARTED,
        STOPPED,
        FAILED
    }

    public interface Listener {
        Handler getHandler();

        void onConnectionStateChanged(int connectionId, CONNECTION_STATE state, STATUS status);

        void onVideoCaptureStateChanged(CAPTURE_STATE state);

        void onAudioCaptureStateChanged(CAPTURE_STATE state);
    }

    /**
     * Hears the captured PCM before it is encoded.
     */
    public interface AudioCallback {
        void onAudioDelivered(byte[] pcm, int channelCount, int sampleRate);
    }

    Context mContext;
    Listener mListener;
    String mUserAgent;
    VideoEncoder mVideoEncoder;
    AudioEncoder mAudioEncoder;
    final StreamBuffer mStreamBuffer;

    int mSampleRate;
    int mChannelCount;
    int mAudioBitRate;
    int mWidth;
    int mHeight;
    float mFrameRate;
    int mVideoBitRate;

    private AudioListener mAudioListener;
    private boolean mSilence;
    private final SrtSender mSrtSender = new SrtSender();
    private final Map<Integer, Connection> mConnections = new ConcurrentHashMap<>();
    private final AtomicInteger mNextConnectionId = new AtomicInteger();

    Streamer(int maxBufferItems) {
        mStreamBuffer = new StreamBuffer(maxBufferItems, maxBufferItems);
    }

    void setContext(Context context) {
        mContext = context;
    }

    void setListener(Listener listener) {
        mListener = listener;
    }

    void setUserAgent(String userAgent) {
        mUserAgent = userAgent;
    }

    void setVideoEncoder(VideoEncoder videoEncoder) {
        mVideoEncoder = videoEncoder;
    }

    void setAudioEncoder(AudioEncoder audioEncoder) {
        mAudioEncoder = audioEncoder;
    }

    static void notifyCaptureState(final Listener listener, final boolean video, final CAPTURE_STATE state) {
        post(listener, new Runnable() {
            @Override
            public void run() {
                if (video) {
                    listener.onVideoCaptureStateChanged(state);
                } else {
                    listener.onAudioCaptureStateChanged(state);
                }
            }
        });
    }

    /**
     * Runs the news on the listener's handler; without a listener or handler nobody hears it.
     */
    private static void post(Listener listener, Runnable news) {
        Handler handler = listener != null ? listener.getHandler() : null;
        if (handler != null) {
            handler.post(news);
        }
    }

    /**
     * Opens a connection for the URI and returns its id, or -1 for a URI it can't serve.
     */
    public int createConnection(ConnectionConfig config) {
        Uri uri = Uri.parse(config.uri);
        String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase() : "";
        int id = mNextConnectionId.incrementAndGet();
        if (scheme.equals("rtmp")) {
            RtmpConnection connection = new RtmpConnection(id, this, config);
            mConnections.put(id, connection);
            connection.start();
        } else if (scheme.equals("srt") && uri.getHost() != null && uri.getPort() > 0) {
            SrtConfig srtConfig = new SrtConfig();
            srtConfig.host = uri.getHost();
            srtConfig.port = uri.getPort();
            srtConfig.mode = config.mode;
            srtConfig.passphrase = uri.getQueryParameter("passphrase");
            srtConfig.pbkeylen = queryInt(uri, "pbkeylen");
            srtConfig.latency = queryInt(uri, "latency");
            srtConfig.maxbw = queryInt(uri, "maxbw");
            SrtConnection connection = new SrtConnection(id, this, srtConfig);
            mConnections.put(id, connection);
            connection.start();
        } else {
            Log.e(TAG, "unsupported uri " + config.uri);
            return -1;
        }
        return id;
    }

    private static int queryInt(Uri uri, String name) {
        String value = uri.getQueryParameter(name);
        try {
            return value != null ? Integer.parseInt(value) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void releaseConnection(int connectionId) {
        Connection connection = mConnections.remove(connectionId);
        if (connection != null) {
            connection.release();
        }
    }

    public abstract void startVideoCapture(Surface previewSurface, boolean frontCamera);

    public abstract void stopVideoCapture();

    public void startAudioCapture() {
        if (mAudioEncoder == null || mAudioListener != null) {
            return;
        }
        int channelConfig = mChannelCount == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
        int minBufferSize = AudioRecord.getMinBufferSize(mSampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        AudioListenerMic listener = new AudioListenerMic(mStreamBuffer, MediaRecorder.AudioSource.CAMCORDER,
                mAudioEncoder, mListener, null);
        try {
            listener.startRecording(mSampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, Math.max(minBufferSize, 4096));
        } catch (Exception e) {
            Log.e(TAG, "can't record: " + e);
            listener.release();
            notifyCaptureState(mListener, false, CAPTURE_STATE.FAILED);
            return;
        }
        listener.setSilence(mSilence);
        listener.start();
        mAudioListener = listener;
    }

    public void stopAudioCapture() {
        if (mAudioListener != null) {
            mAudioListener.interrupt();
            mAudioListener.release();
            mAudioListener = null;
            notifyCaptureState(mListener, false, CAPTURE_STATE.STOPPED);
        }
    }

    /**
     * While true, the microphone's samples are replaced with silence.
     */
    public void setSilence(boolean silence) {
        mSilence = silence;
        if (mAudioListener != null) {
            mAudioListener.setSilence(silence);
        }
    }

    public void release() {
        for (Integer id : mConnections.keySet()) {
            releaseConnection(id);
        }
        stopAudioCapture();
        stopVideoCapture();
        if (mAudioEncoder != null) {
            mAudioEncoder.release();
            mAudioEncoder = null;
        }
        if (mVideoEncoder != null) {
            mVideoEncoder.release();
            mVideoEncoder = null;
        }
    }

    @Override
    public StreamBuffer getStreamBuffer() {
        return mStreamBuffer;
    }

    @Override
    public SrtSender getSrtSender() {
        return mSrtSender;
    }

    @Override
    public void onStateChanged(final int connectionId, final CONNECTION_STATE state, final STATUS status) {
        Log.d(TAG, String.format("connection %d: %s %s", connectionId, state, status));
        final Listener listener = mListener;
        post(listener, new Runnable() {
            @Override
            public void run() {
                listener.onConnectionStateChanged(connectionId, state, status);
            }
        });
    }
}
