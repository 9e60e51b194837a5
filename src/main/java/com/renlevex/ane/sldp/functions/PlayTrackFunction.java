package com.renlevex.ane.sldp.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.renlevex.ane.sldp.SldpPlayerExtensionContext;
import com.renlevex.ane.sldp.utils.AIR;

/**
 * Asks the player to switch to the video track with the given id.
 */
public class PlayTrackFunction implements FREFunction {

    @Override
    public FREObject call( FREContext context, FREObject[] args ) {
        // An id that is not an int, or a missing argument, throws and is only logged.
        try {
            ( (SldpPlayerExtensionContext) context ).getController().playTrack( args[0].getAsInt() );
        } catch( Exception e ) {
            AIR.log( "PlayTrackFunction: " + e );
        }
        return null;
    }

}
