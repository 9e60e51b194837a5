/*
 * Hands the first argument, unread, to the controller's play method and returns null. A missing
 * argument or any exception is logged and not reported to AIR.
 */
package com.renlevex.ane.sldp.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.renlevex.ane.sldp.SldpPlayerExtensionContext;
import com.renlevex.ane.sldp.utils.AIR;

/**
 * Starts playback of the stream that the first argument describes.
 */
public class PlayFunction implements FREFunction {

    @Override
    public FREObject call( FREContext context, FREObject[] args ) {
        try {
            ( (SldpPlayerExtensionContext) context ).getController().play( args[0] );
        } catch( Exception e ) {
            AIR.log( "PlayFunction: " + e );
        }
        return null;
    }

}
