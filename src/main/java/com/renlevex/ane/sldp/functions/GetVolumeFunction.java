/*
 * Wraps the controller's volume as an AIR number and returns it. If the context is of another type
 * or any call throws, the error is logged and AIR receives null.
 */
package com.renlevex.ane.sldp.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.renlevex.ane.sldp.SldpPlayerExtensionContext;
import com.renlevex.ane.sldp.utils.AIR;

/**
 * Returns the playback volume.
 */
public class GetVolumeFunction implements FREFunction {

    @Override
    public FREObject call( FREContext context, FREObject[] args ) {
        try {
            return FREObject.newObject( ( (SldpPlayerExtensionContext) context ).getController().getVolume() );
        } catch( Exception e ) {
            AIR.log( "GetVolumeFunction: " + e );
        }
        return null;
    }

}
