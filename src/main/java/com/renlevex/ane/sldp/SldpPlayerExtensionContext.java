/*
 * Native extension context that maps the function names AIR calls to FREFunction objects and
 * lazily owns one SldpPlayerController. getController creates the controller on first use, passing
 * this context so the controller can dispatch status events and reach the activity. Later calls
 * return the same instance until dispose, which disposes the controller and clears it, so a later
 * getController builds a fresh one.
 */
package com.renlevex.ane.sldp;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.renlevex.ane.sldp.functions.AvailableTracksFunction;
import com.renlevex.ane.sldp.functions.CaptureImageFunction;
import com.renlevex.ane.sldp.functions.GetImageByteArrayFunction;
import com.renlevex.ane.sldp.functions.GetVolumeFunction;
import com.renlevex.ane.sldp.functions.PlayFunction;
import com.renlevex.ane.sldp.functions.PlayTrackFunction;
import com.renlevex.ane.sldp.functions.SetPreviewFrameFunction;
import com.renlevex.ane.sldp.functions.SetVolumeFunction;
import com.renlevex.ane.sldp.functions.ShowPreviewOnTopFunction;
import com.renlevex.ane.sldp.functions.StopFunction;

import java.util.HashMap;
import java.util.Map;

public class SldpPlayerExtensionContext extends FREContext {

    private SldpPlayerController _controller;

    @Override
    public Map<String, FREFunction> getFunctions() {
        // Each call builds a new map with new function objects.
        Map<String, FREFunction> map = new HashMap<String, FREFunction>();

        map.put( "play", new PlayFunction() );
        map.put( "playTrack", new PlayTrackFunction() );
        map.put( "stop", new StopFunction() );
        map.put( "captureImage", new CaptureImageFunction());
        map.put( "setPreviewFrame", new SetPreviewFrameFunction() );
        map.put( "showPreviewOnTop", new ShowPreviewOnTopFunction() );
        map.put( "availableTracks", new AvailableTracksFunction() );
        map.put( "getImageByteArray", new GetImageByteArrayFunction() );
        map.put( "setVolume", new SetVolumeFunction() );
        map.put( "getVolume", new GetVolumeFunction() );

        return map;
    }

    @Override
    public void dispose() {
        if( _controller != null ) {
            _controller.dispose();
            _controller = null;
        }
    }

    public SldpPlayerController getController() {
        if( _controller == null ) {
            // The controller registers itself for activity-state changes as it is built, so it
            // exists only once something asks for it.
            _controller = new SldpPlayerController( this );
        }
        return _controller;
    }

}
