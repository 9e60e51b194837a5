/*
 * Reads the first argument as a double, narrows it to float and hands it to the controller's
 * setVolume. A non-number or missing argument throws, and the error is only logged.
 */
package com.renlevex.ane.sldp.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.renlevex.ane.sldp.SldpPlayerExtensionContext;
import com.renlevex.ane.sldp.utils.AIR;

/**
 * Sets the playback volume, from 0 to 1.
 */
public class SetVolumeFunction implements FREFunction {

    @Override
    public FREObject call( FREContext context, FREObject[] args ) {
        try {
            ( (SldpPlayerExtensionContext) context ).getController().setVolume( (float) args[0].getAsDouble() );
        } catch( Exception e ) {
            AIR.log( "SetVolumeFunction: " + e );
        }
        return null;
    }

}
