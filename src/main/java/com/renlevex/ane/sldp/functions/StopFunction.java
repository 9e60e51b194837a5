/*
 * Calls the controller's stop method on the calling context and returns null. Any exception,
 * including a context of another type, is logged and not passed to AIR.
 */
package com.renlevex.ane.sldp.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.renlevex.ane.sldp.SldpPlayerExtensionContext;
import com.renlevex.ane.sldp.utils.AIR;

/**
 * Stops playback and removes the preview.
 */
public class StopFunction implements FREFunction {

    @Override
    public FREObject call( FREContext context, FREObject[] args ) {
        try {
            ( (SldpPlayerExtensionContext) context ).getController().stop();
        } catch( Exception e ) {
            AIR.log( "StopFunction: " + e );
        }
        return null;
    }

}
