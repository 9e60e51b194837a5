/*
 * Holds the single streaming session of the extension. setupStream builds a StreamerSurface from
 * the settings and adds a SurfaceView preview to the activity's decor view; capture starts only
 * when that view's surface is created. The Listener callbacks report STREAM_SETUP once every
 * capture the mode needs has started, or when one fails. They report STREAM_START and STREAM_STOP
 * only for the current connection. initialize must be given the activity before setupStream,
 * because the builder and the preview both use it. release resets the session and is also the
 * first step of each setup.
 */
package com.renlevex.ane.larix;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dorsara.libstream.ConnectionConfig;
import com.dorsara.libstream.SnapshotWriter;
import com.dorsara.libstream.Streamer;
import com.dorsara.libstream.StreamerSurface;
import com.dorsara.libstream.StreamerSurfaceBuilder;
import com.renlevex.ane.larix.data.LarixEvent;
import com.renlevex.ane.larix.data.Rectangle;
import com.renlevex.ane.larix.data.StreamSettings;
import com.renlevex.ane.larix.utils.AIR;

/**
 * Runs the one stream of the extension: builds the streamer from the settings, shows its preview on
 * the activity at the settings' frame, captures once the preview's surface exists, and reports to
 * AIR with the LarixEvent names.
 */
public class StreamHelper implements Streamer.Listener {

    private static final String USER_AGENT = "AIR native extension";
    private static StreamHelper instance;

    /**
     * Built on the main looper. It is handed to the streamer through getHandler and to
     * SnapshotWriter for captures.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Activity activity;
    private StreamerSurface streamer;
    private ConnectionConfig config;
    private StreamSettings settings;
    private SurfaceView preview;
    private boolean previewOnTop;
    /**
     * dispatchSetupOnceCapturing sends STREAM_SETUP only while this is false and sets it when it
     * does; release clears it for the next setup.
     */
    private boolean setupDispatched;
    private boolean videoStarted;
    private boolean audioStarted;
    /**
     * A value of -1 means no connection. startStreaming creates one only at -1, and stopStreaming,
     * release and a matching disconnect set it back to -1.
     */
    private int connectionId = -1;
    private Bitmap capturedImage;

    /**
     * The method is synchronized, so two first calls at the same time still share one instance.
     */
    public static synchronized StreamHelper getInstance() {
        if (instance == null) {
            instance = new StreamHelper();
        }
        return instance;
    }

    public void initialize(Activity activity) {
        this.activity = activity;
    }

    public void setupStream(ConnectionConfig config, StreamSettings settings) {
        // Any earlier streamer, connection and preview are released first, so a second setup does
        // not leave two previews on screen.
        release();
        this.config = config;
        this.settings = settings;
        StreamerSurfaceBuilder builder = new StreamerSurfaceBuilder();
        builder.setContext(activity);
        builder.setListener(this);
        builder.setUserAgent(USER_AGENT);
        builder.setAudioSettings(settings.getAudioSampleRate(), settings.getAudioChannels(), settings.getAudioBitrate());
        int width = settings.getVideoFrameWidth();
        int height = settings.getVideoFrameHeight();
        // Portrait streams are encoded with the width and height swapped.
        boolean portrait = "portrait".equals(settings.getOrientation());
        // For example, 1280 by 720 in portrait is passed to the builder as 720 by 1280.
        builder.setVideoSettings(portrait ? height : width, portrait ? width : height, settings.getFrameRate(),
                settings.getVideoBitrate(), settings.getKeyFrameInterval());
        streamer = builder.build(config.mode);
        // A null build is reported as a STREAM_SETUP error and no preview is added. With streamer
        // null, startStreaming does nothing until a later setup succeeds.
        if (streamer == null) {
            AIR.dispatchEvent(LarixEvent.STREAM_SETUP, "Stream settings are not valid or encoders can't be created.");
            return;
        }
        addPreview();
    }

    private void addPreview() {
        Rectangle frame = settings.getFrameSize();
        preview = new SurfaceView(activity);
        // The z-order comes from the last showPreviewOnTop call, which may have been made before
        // any setup.
        preview.setZOrderOnTop(previewOnTop);
        preview.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Capture waits for the surface because video is captured onto it. AUDIO_ONLY
                // skips video, VIDEO_ONLY skips audio, and any other mode starts both.
                if (config.mode != Streamer.MODE.AUDIO_ONLY) {
                    // The front camera is chosen only when defaultCamera is exactly "front"; any
                    // other value, null included, passes false.
                    streamer.startVideoCapture(holder.getSurface(), "front".equals(settings.getDefaultCamera()));
                }
                if (config.mode != Streamer.MODE.VIDEO_ONLY) {
                    streamer.startAudioCapture();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // streamer can already be null here, because release drops the streamer before it
                // removes the view.
                if (streamer != null) {
                    streamer.stopVideoCapture();
                }
            }
        });
        // The frame's float sizes are cut to whole pixels, so 320.7 by 240.2 gives 320 by 240. x
        // and y keep their fractions.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) frame.getWidth(), (int) frame.getHeight());
        preview.setX(frame.getX());
        preview.setY(frame.getY());
        ((ViewGroup) activity.getWindow().getDecorView()).addView(preview, params);
    }

    public void startStreaming() {
        // A start while a connection exists is ignored.
        if (streamer != null && connectionId == -1) {
            connectionId = streamer.createConnection(config);
            // createConnection returns -1 when the URI is not supported. The field stays -1, so a
            // later start can try again.
            if (connectionId == -1) {
                AIR.dispatchEvent(LarixEvent.STREAM_STOP, "Unsupported URI: " + config.uri);
            }
        }
    }

    /**
     * Ends the connection at once, so a start that follows makes a new one; the old connection's
     * later news is not about the current one and is ignored.
     */
    public void stopStreaming() {
        if (streamer != null && connectionId != -1) {
            streamer.releaseConnection(connectionId);
            connectionId = -1;
            AIR.dispatchEvent(LarixEvent.STREAM_STOP);
        }
    }

    public void setPreviewPosition(int x, int y) {
        // Only the position changes; the size stays as the settings' frame set it.
        if (preview != null) {
            preview.setX(x);
            preview.setY(y);
        }
    }

    /**
     * A SurfaceView takes its z-order when it is attached, so the preview is attached again.
     */
    public void showPreviewOnTop(boolean onTop) {
        previewOnTop = onTop;
        if (preview != null) {
            // The layout params are read before the view is removed, so it goes back at the same
            // size.
            ViewGroup parent = (ViewGroup) preview.getParent();
            ViewGroup.LayoutParams params = preview.getLayoutParams();
            parent.removeView(preview);
            preview.setZOrderOnTop(onTop);
            parent.addView(preview, params);
        }
    }

    public void setSilence(boolean silence) {
        if (streamer != null) {
            streamer.setSilence(silence);
        }
    }

    public boolean isCaptureImageSupported() {
        // A snapshot needs a preview to read from and API level 24 (N) or higher.
        return preview != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public void captureImage(SnapshotWriter.SnapshotCallback callback) {
        // Call this only while isCaptureImageSupported is true, so that the preview exists.
        new SnapshotWriter(preview, callback, handler).write();
    }

    public void setCapturedImage(Bitmap image) {
        // The image is kept until it is replaced; release does not clear it.
        capturedImage = image;
    }

    public Bitmap getCapturedImage() {
        return capturedImage;
    }

    public void release() {
        if (streamer != null) {
            streamer.release();
            streamer = null;
        }
        // These flags are reset even when there was no streamer, so the next setup starts with no
        // connection and no captures counted.
        connectionId = -1;
        setupDispatched = false;
        videoStarted = false;
        audioStarted = false;
        if (preview != null) {
            ((ViewGroup) preview.getParent()).removeView(preview);
            preview = null;
        }
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    @Override
    public void onConnectionStateChanged(int id, Streamer.CONNECTION_STATE state, Streamer.STATUS status) {
        AIR.log("connection " + id + ": " + state + " " + status);
        // Callbacks for an older connection are only logged. For example, after stopStreaming sets
        // connectionId to -1, a late DISCONNECTED for id 3 returns here.
        if (id != connectionId) {
            return;
        }
        if (state == Streamer.CONNECTION_STATE.RECORD) {
            AIR.dispatchEvent(LarixEvent.STREAM_START);
        } else if (state == Streamer.CONNECTION_STATE.DISCONNECTED) {
            // A disconnect releases the connection and clears the id, so startStreaming can
            // connect again. SUCCESS stops with no error; any other status is sent with its name
            // as the message.
            streamer.releaseConnection(id);
            connectionId = -1;
            if (status == Streamer.STATUS.SUCCESS) {
                AIR.dispatchEvent(LarixEvent.STREAM_STOP);
            } else {
                AIR.dispatchEvent(LarixEvent.STREAM_STOP, "Connection failed: " + status);
            }
        }
    }

    @Override
    public void onVideoCaptureStateChanged(Streamer.CAPTURE_STATE state) {
        AIR.log("video capture: " + state);
        // Every video state is stored, so a later state other than STARTED clears the flag.
        videoStarted = state == Streamer.CAPTURE_STATE.STARTED;
        dispatchSetupOnceCapturing(state, "Video");
    }

    @Override
    public void onAudioCaptureStateChanged(Streamer.CAPTURE_STATE state) {
        AIR.log("audio capture: " + state);
        audioStarted = state == Streamer.CAPTURE_STATE.STARTED;
        dispatchSetupOnceCapturing(state, "Audio");
    }

    /**
     * The stream is set up once each capture its mode needs has started, so the encoders' configs
     * are there for the connections; a capture that fails sets it up with the error.
     */
    private void dispatchSetupOnceCapturing(Streamer.CAPTURE_STATE state, String capture) {
        if (!setupDispatched && state == Streamer.CAPTURE_STATE.FAILED) {
            setupDispatched = true;
            AIR.dispatchEvent(LarixEvent.STREAM_SETUP, capture + " capture can't start.");
        } else if (!setupDispatched && streamer != null && (audioStarted || config.mode == Streamer.MODE.VIDEO_ONLY)
                && (videoStarted || config.mode == Streamer.MODE.AUDIO_ONLY)) {
            setupDispatched = true;
            AIR.dispatchEvent(LarixEvent.STREAM_SETUP);
        }
    }
}
