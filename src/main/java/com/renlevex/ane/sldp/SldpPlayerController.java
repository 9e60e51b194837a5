/*
 * Shows a live stream from an SldpPlayer in a pair of SurfaceViews added over the AIR activity's
 * window, driven by calls from AIR. play parses the stream config and preview frame and builds the
 * layer, but the player itself is only created once the playback surface exists, from the surface
 * callback. The player reports connection and playback changes back through the listener methods,
 * which restart the player, tear the layer down or forward the change as status events.
 * releasePlayer clears _player and _connectionId together. The _changingPreviewZIndex flag links
 * stop, the surface destroy callback and the listeners during a z-order rebuild, and status events
 * are muted while it is set.
 */
package com.renlevex.ane.sldp;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.adobe.air.AndroidActivityWrapper;
import com.adobe.air.IAIRSldpActivityStateCallback;
import com.adobe.fre.FREASErrorException;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FRENoSuchNameException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;
import com.renlevex.ane.sldp.data.Rectangle;
import com.renlevex.ane.sldp.utils.AIR;
import com.renlevex.ane.sldp.utils.AspectFrameLayout;
import com.renlevex.ane.sldp.utils.FREObjectUtils;
import com.dorsara.libsldp.SldpPlayer;
import com.dorsara.libsldp.StreamConfig;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts both as the player's listener and as an AIR activity-state listener; the constructor
 * registers the latter and dispose removes it.
 */
public class SldpPlayerController implements SldpPlayer.PlayerListener, IAIRSldpActivityStateCallback {

    private FREContext _extContext;
    private Context _appContext;
    private FrameLayout _container;
    private AspectFrameLayout _playbackAspectContainer;
    private SurfaceView _playbackBackground;
    private SurfaceView _playbackView;
    /**
     * One callback instance is kept so the same object can be added to each new playback surface
     * and later removed by disposePreviewLayer.
     */
    private SurfaceHolder.Callback _previewHolderCallback;

    private SldpPlayer _player;
    /**
     * -1 while no stream connection exists; getAvailableTracks and onPlaybackStateChanged bail out
     * on that value.
     */
    private int _connectionId;
    /**
     * Kept after stop, so createPlayer can reconnect with the same settings after a restart or a
     * z-order rebuild.
     */
    private StreamConfig _config;
    private Rectangle _previewFrame;
    private boolean _disposed;
    /**
     * True from the PLAY connection state until a stop; the failure paths only dispatch streamStop
     * when it is set.
     */
    private boolean _playing;
    private boolean _showPreviewOnTop;
    /**
     * Set while showPreviewOnTop tears the layer down to rebuild it; cleared when the rebuilt
     * stream reaches PLAY or fails without a restart.
     */
    private boolean _changingPreviewZIndex;
    /**
     * Created on the constructing thread's looper; used for the delayed redraw and rebuild, and
     * handed to the player through getHandler.
     */
    private Handler _handler;

    private Bitmap _capturedImage;

    public SldpPlayerController( FREContext context ) {
        _extContext = context;
        _appContext = context.getActivity().getApplicationContext();
        _connectionId = -1;
        _showPreviewOnTop = false;
        _handler = new Handler();
        _previewHolderCallback = getSurfaceHolderCallback();
        AndroidActivityWrapper.GetAndroidActivityWrapper().addActivityStateChangeListner( this );
    }

    public void play( FREObject config ) throws FREASErrorException, FREInvalidObjectException, FREWrongThreadException,
                                                FRENoSuchNameException, FRETypeMismatchException {
        // Only one layer at a time: while a playback view exists the call is ignored, including
        // its new config and frame, and after stop has removed the layer a new play builds a fresh
        // one.
        if( _playbackView == null ) {
            _config = parseConfig( config );
            _previewFrame = parseVideoFrame( config.getProperty( "previewFrame" ) );
            // The player is not created here; it waits for the playback surface's surfaceCreated
            // callback.
            addPreviewLayer();
        }
    }

    public void playTrack( int trackId ) {
        // Switches the current connection to the given track; ignored when no player exists.
        if( _player != null ) {
            _player.playStream( _connectionId, trackId );
        }
    }

    public void stop() {
        if( _player != null ) {
            _playing = false;
            // The player is released before its surfaces are removed, so the surface destroy
            // callback then finds no player left to release.
            releasePlayer();
            disposePreviewLayer();
            // Muted by dispatchEvent during a z-order rebuild, so AIR sees no stop in that case.
            dispatchEvent( "streamStop" );
        }
    }

    public void captureImage() {
        dispatchEvent( "captureImage", "Not implemented." );
    }

    public void setPreviewFrame( FREObject frame ) throws FREASErrorException, FREInvalidObjectException, FREWrongThreadException,
                                                            FRENoSuchNameException, FRETypeMismatchException {
        // A new frame is ignored when no player exists; play reads its own frame from the config.
        if( _player != null ) {
            _previewFrame = parseVideoFrame( frame );
            updatePreviewLayerFrame();
            // The redraw is posted 10 ms later rather than run now, and it rechecks the background
            // view because the layer may be gone by then.
            _handler.postDelayed( new Runnable() {
                @Override
                public void run() {
                    if( _playbackBackground != null ) {
                        drawSurfaceBackground( _playbackBackground.getHolder() );
                    }
                }
            }, 10 );
        }
    }

    public void showPreviewOnTop( boolean show ) {
        _showPreviewOnTop = show;
        // The z-order of a SurfaceView only takes effect when it is created, so a change while a
        // player exists tears down the layer and the surface destroy callback rebuilds it.
        if( _player != null && !_changingPreviewZIndex ) {
            // The flag is set before stop, so stop's streamStop is muted and disposePreviewLayer
            // keeps the surface callback that schedules the rebuild; a call with an unchanged
            // value still rebuilds.
            _changingPreviewZIndex = true;
            stop();
        }
    }

    public void setVolume( float value ) {
        if( _player != null ) {
            _player.setVolume( value );
        }
    }

    public double getVolume() {
        // 0.0 when no player exists.
        return _player != null ? _player.getVolume() : 0.0;
    }

    public FREObject getAvailableTracks() throws JSONException, FREWrongThreadException {
        // No connection means no player, so null is returned before _player is used.
        if( _connectionId == -1 ) return null;

        List<SldpPlayer.StreamInfo> videoStreams = _player.getStreams( _connectionId, SldpPlayer.STREAM_TYPE.VIDEO );
        if( videoStreams.size() == 0 ) return null;

        // Sort from highest to lowest video resolution
        Collections.sort( videoStreams, new Comparator<SldpPlayer.StreamInfo>() {
            @Override
            public int compare( SldpPlayer.StreamInfo lhs, SldpPlayer.StreamInfo rhs ) {
                // Compares by height only, and Collections.sort is stable, so equal heights keep
                // their order; for example heights 720, 1080, 360 become 1080, 720, 360.
                if( lhs.size.height > rhs.size.height ) return -1;
                else if( lhs.size.height < rhs.size.height ) return 1;
                return 0;
            }
        });

        JSONArray streamsInfo = new JSONArray();
        for( SldpPlayer.StreamInfo stream : videoStreams ) {
            JSONObject obj = new JSONObject();
            obj.put( "trackId", stream.id );
            obj.put( "trackType", stream.type == SldpPlayer.STREAM_TYPE.VIDEO ? 0 : 1 );
            obj.put( "width", stream.size.width );
            obj.put( "height", stream.size.height );
            streamsInfo.put( obj );
        }

        JSONObject json = new JSONObject();
        json.put( "tracks", streamsInfo );

        // The caller receives a JSON string holding a tracks array of trackId, trackType, width
        // and height objects, not an ActionScript object.
        return FREObject.newObject( json.toString() );
    }

    public Bitmap getCapturedImage() {
        return _capturedImage;
    }

    public void dispatchEvent( String code ) {
        dispatchEvent( code, "" );
    }

    public void dispatchEvent( String code, String info ) {
        // Every status event goes through here and is dropped while a z-order rebuild is in
        // progress.
        if( !_changingPreviewZIndex ) {
            _extContext.dispatchStatusEventAsync( code, info );
        }
    }

    public void dispose() {
        // Guarded, so a second dispose does nothing.
        if( !_disposed ) {
            AndroidActivityWrapper.GetAndroidActivityWrapper().removeActivityStateChangeListner( this );
            _disposed = true;
            if( _player != null ) {
                // The listener is detached first, so the player cannot call back into a controller
                // that is being torn down.
                _player.setListener( null );
            }
            stop();
            // Called again in case a layer exists without a player, such as before the playback
            // surface was created; it returns early when stop already removed the layer.
            disposePreviewLayer();
            // Cleared last because disposePreviewLayer reaches the root view through _extContext.
            _extContext = null;
            _appContext = null;
        }
    }

    private void addPreviewLayer() {
        initializeLayer();
        updatePreviewLayerFrame();
        // The container goes straight into the activity's decor view, so the frame's x and y are
        // relative to that view.
        getRootView().addView( _container );
    }

    private void initializeLayer() {
        _container = new FrameLayout( _appContext );
        _container.setClipChildren( true );

        // Create layout that will contain the SurfaceView
        _playbackAspectContainer = new AspectFrameLayout( _appContext );

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT );
        params.gravity = Gravity.CENTER;
        _playbackAspectContainer.setLayoutParams( params );

        // Create a SurfaceView that will be used to fill the video frame with black color
        _playbackBackground = new SurfaceView( _appContext );
        _playbackBackground.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                drawSurfaceBackground( holder );
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // Not used
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Not used
            }
        });
        _playbackBackground.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );
        // Setting z-order on top will cause this surface to be above the other surfaces
        if( _showPreviewOnTop ) {
            _playbackBackground.setZOrderOnTop( true );
        }
        _container.addView( _playbackBackground );

        // Create the SurfaceView that will be used for the actual video playback
        _playbackView = new SurfaceView( _appContext );
        _playbackView.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );
        _playbackView.getHolder().addCallback( _previewHolderCallback );
        if( _showPreviewOnTop ) {
            _playbackView.setZOrderOnTop( true );
        } else {
            // Otherwise the playback surface is a media overlay: it sits above the window and
            // above the background surface, which keeps the default z-order behind the window.
            _playbackView.setZOrderMediaOverlay( true );
        }
        // The playback view sits inside the aspect layout, while the background surface fills the
        // whole container behind it.
        _playbackAspectContainer.addView( _playbackView );

        _container.addView( _playbackAspectContainer );
    }

    private void drawSurfaceBackground( SurfaceHolder holder ) {
        // Fill the surface background with black color
        if( _previewFrame != null && holder != null ) {
            Canvas cv = holder.lockCanvas();
            if( cv != null ) {
                cv.drawColor( Color.BLACK );
                holder.unlockCanvasAndPost( cv );
            }
        }
    }

    private void createPlayer() {
        // An existing player or a missing config makes this a no-op; the player renders into
        // _playbackView's surface, so that view must exist.
        if( _player == null && _config != null ) {
            _player = new SldpPlayer();
            _player.setListener( this );
            _player.setSurface( _playbackView.getHolder().getSurface() );
            // onConnectionStateChanged only acts on callbacks that carry this id.
            _connectionId = _player.createStream( _config );
        }
    }

    private void releasePlayer() {
        if( _player != null ) {
            // The connection is released before the player itself, and the id goes back to -1
            // along with the player reference.
            if( _connectionId != -1 ) {
                _player.releaseConnection( _connectionId );
                _connectionId = -1;
            }
            _player.release();
            _player = null;
        }
    }

    private SurfaceHolder.Callback getSurfaceHolderCallback() {
        return new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Fires for each new playback surface, both on the first play and after a z-order
                // rebuild.
                createPlayer();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // Not used
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // A no-op after stop, which already released the player; it matters when the
                // surface is destroyed by other means.
                releasePlayer();
                if( _changingPreviewZIndex ) {
                    // The rebuild waits 50 ms after the old surface is destroyed and is skipped if
                    // dispose ran in between; the new layer uses the updated _showPreviewOnTop.
                    _handler.postDelayed(new Runnable() {
                        @Override public void run() {
                            if( !_disposed ) addPreviewLayer();
                        }
                    }, 50 );
                }
            }
        };
    }

    private void disposePreviewLayer() {
        if( _container == null ) return;

        // During a z-order change the callback stays attached, so removing the view fires
        // surfaceDestroyed and with it the rebuild; otherwise the callback is removed first and no
        // callback runs.
        if( !_changingPreviewZIndex ) {
            _playbackView.getHolder().removeCallback( _previewHolderCallback );
        }

        _container.removeView( _playbackAspectContainer );
        _playbackAspectContainer.removeView( _playbackView );
        getRootView().removeView( _container );

        _playbackView = null;
        _playbackAspectContainer = null;
        _container = null;
    }

    private void updatePlayerRatio() {
        // Called on UPDATING_VIDEO; a null size leaves the current aspect ratio in place.
        SldpPlayer.Size videoSize = _player.getSize();
        if( videoSize != null ) {
            _playbackAspectContainer.setAspectRatio( videoSize.getRatio() );
        }
    }

    private void updatePreviewLayerFrame() {
        // The values are used as given, as view pixels; for example a frame of x 0, y 100, width
        // 640 and height 360 places the container at (0, 100) with a size of 640 by 360.
        _container.setX( _previewFrame.getX() );
        _container.setY( _previewFrame.getY() );
        _container.setLayoutParams( new FrameLayout.LayoutParams( _previewFrame.getWidth(), _previewFrame.getHeight() ) );
    }

    private StreamConfig parseConfig( FREObject stream ) throws FREASErrorException, FREInvalidObjectException, FREWrongThreadException,
                                                                FRENoSuchNameException, FRETypeMismatchException {
        StreamConfig config = new StreamConfig();
        config.uri = FREObjectUtils.getStringProperty( stream, "uri" );
        config.bufferingMs = FREObjectUtils.getIntProperty( stream, "buffering" );
        config.thresholdMs = FREObjectUtils.getIntProperty( stream, "threshold" );
        config.offsetMs = FREObjectUtils.getIntProperty( stream, "offset" );
        config.mode = getStreamMode( FREObjectUtils.getStringProperty( stream, "mode" ) );
        FREObject resolutionLimit = stream.getProperty( "resolutionLimit" );
        // resolutionLimit is optional; without it the StreamConfig default is kept.
        if( resolutionLimit != null ) {
            config.resolutionLimit = parseSize( resolutionLimit );
        }
        return config;
    }

    private SldpPlayer.Size parseSize( FREObject size ) {
        int width = FREObjectUtils.getIntProperty( size, "width" );
        int height = FREObjectUtils.getIntProperty( size, "height" );
        return new SldpPlayer.Size( width, height );
    }

    private Rectangle parseVideoFrame( FREObject previewFrame ) {
        Rectangle frameRect = new Rectangle();

        frameRect.setX( FREObjectUtils.getIntProperty( previewFrame, "x" ) );
        frameRect.setY( FREObjectUtils.getIntProperty( previewFrame, "y" ) );
        frameRect.setWidth( FREObjectUtils.getIntProperty( previewFrame, "width" ) );
        frameRect.setHeight( FREObjectUtils.getIntProperty( previewFrame, "height" ) );

        return frameRect;
    }

    private SldpPlayer.MODE getStreamMode( String mode ) {
        // "audioVideo" and "video" select those modes, and any other string selects audio only;
        // mode must not be null, since equals is called on it.
        return mode.equals( "audioVideo" ) ? SldpPlayer.MODE.AUDIO_VIDEO : mode.equals( "video" ) ? SldpPlayer.MODE.VIDEO_ONLY : SldpPlayer.MODE.AUDIO_ONLY;
    }

    private ViewGroup getRootView() {
        return (ViewGroup) _extContext.getActivity().getWindow().getDecorView();
    }

    /**
     * Gives the text after the colon in connectionStatus events: for example CODEC_ERROR becomes
     * "playbackFail", the three missing-track and no-data statuses all become "noData", and any
     * unlisted status becomes "unknownFail".
     */
    private String getConnectionStatus( SldpPlayer.STATUS status ) {
        String statusString;
        switch( status ) {
            case SUCCESS:
                statusString = "success";
                break;
            case CONN_FAIL:
                statusString = "connectionFail";
                break;
            case AUTH_FAIL:
                statusString = "authFail";
                break;
            case HANDSHAKE_FAIL:
                statusString = "handshakeFail";
                break;
            case CODEC_ERROR:
                statusString = "playbackFail";
                break;
            case NO_VIDEO_TRACK:
            case NO_AUDIO_TRACK:
            case NO_DATA:
                statusString = "noData";
                break;
            default:
                statusString = "unknownFail";
                break;
        }
        return statusString;
    }

    private String getConnectionState( SldpPlayer.CONNECTION_STATE state ) {
        String stateString;
        switch( state ) {
            case INITIALIZED:
                stateString = "initialized";
                break;
            case CONNECTED:
                stateString = "connected";
                break;
            case SETUP:
                stateString = "setup";
                break;
            case PLAY:
                stateString = "play";
                break;
            // Any state not listed, including DISCONNECTED, becomes "disconnected".
            default:
                stateString = "disconnected";
                break;
        }
        return stateString;
    }

    // IAIRSldpActivityStateCallback

    @Override
    public void onActivityStateChanged( AndroidActivityWrapper.ActivityState activityState ) {
        // A paused activity stops playback and removes the layer; nothing here restarts it on
        // resume, so play must be called again.
        if( activityState == AndroidActivityWrapper.ActivityState.PAUSED && _player != null ) {
            stop();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        // Not used
    }

    // PlayerListener

    @Override
    public Handler getHandler() {
        return _handler;
    }

    @Override
    public void onConnectionStateChanged( int id, SldpPlayer.CONNECTION_STATE state, SldpPlayer.STATUS status, JSONObject payload ) {
        if( !_disposed ) {
            String stateString = getConnectionState( state );
            String statusString = getConnectionStatus( status );
            // Sent for every connection id, before the id check, as "state:status", for example
            // "play:success".
            dispatchEvent( "connectionStatus", String.format( "%s:%s", stateString, statusString ) );
            if( _connectionId == id ) {
                if( state == SldpPlayer.CONNECTION_STATE.PLAY ) {
                    _playing = true;
                    // Dispatched before the flag is cleared, so the PLAY reached after a z-order
                    // rebuild emits no streamStart.
                    dispatchEvent( "streamStart" );
                    _changingPreviewZIndex = false;
                } else if( state == SldpPlayer.CONNECTION_STATE.DISCONNECTED ) {
                    // A drop restarts with a new player on the same surface unless the status is
                    // an auth, handshake or unknown failure.
                    boolean restart = true;
                    switch( status ) {
                        case AUTH_FAIL:
                        case HANDSHAKE_FAIL:
                        case UNKNOWN_FAIL:
                            restart = false;
                            break;
                    }
                    releasePlayer();
                    if( restart ) {
                        createPlayer();
                    } else {
                        // A failed rebuild ends the z-order change, so no rebuild follows.
                        _changingPreviewZIndex = false;
                        disposePreviewLayer();
                        if( _playing ) {
                            _playing = false;
                            dispatchEvent( "streamStop" );
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onPlaybackStateChanged(SldpPlayer.PLAYBACK_STATE state, SldpPlayer.STATUS status, String message) {
        // Callbacks after release or dispose are ignored; this callback carries no connection id,
        // so it is not matched against _connectionId.
        if( _connectionId == -1 || _disposed ) return;
        switch( state ) {
            case UPDATING_VIDEO:
                updatePlayerRatio();
                break;
            case FAILED:
                releasePlayer();
                boolean restart = false;
                // A codec error is logged, the preview is removed and a playing stream stops; only
                // NO_DATA retries with a new player.
                if( status == SldpPlayer.STATUS.CODEC_ERROR ) {
                    if( message != null && !message.isEmpty() ) AIR.log( message );
                } else if( status == SldpPlayer.STATUS.NO_DATA ) {
                    restart = true;
                }
                if( restart ) {
                    createPlayer();
                } else {
                    _changingPreviewZIndex = false;
                    disposePreviewLayer();
                    if( _playing ) {
                        _playing = false;
                        dispatchEvent( "streamStop" );
                    }
                }
                break;
        }
    }

    @Override
    public void onRtmpMeta( int connectionId, JSONObject metaPayload ) {
        if( !_disposed ) {
            // Forwarded for any connection id, with the payload's JSON text as the event info.
            dispatchEvent( "rtmpMetadata", metaPayload.toString() );
        }
    }

    @Override
    public void onIcyMeta( int connectionId, byte[] bytes ) {
        // Not used
    }

}
