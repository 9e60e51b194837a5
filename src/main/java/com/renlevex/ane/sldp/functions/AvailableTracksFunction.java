/*
 * Returns to AIR whatever the context's controller gives for its available tracks. A context of
 * another type or any exception is logged, and AIR gets null instead.
 */
package com.renlevex.ane.sldp.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.renlevex.ane.sldp.SldpPlayerExtensionContext;
import com.renlevex.ane.sldp.utils.AIR;

/**
 * Returns the JSON of the stream's video tracks, or null.
 */
public class AvailableTracksFunction implements FREFunction {

    @Override
    public FREObject call( FREContext context, FREObject[] args ) {
        try {
            return ( (SldpPlayerExtensionContext) context ).getController().getAvailableTracks();
        } catch( Exception e ) {
            AIR.log( "AvailableTracksFunction: " + e );
        }
        return null;
    }

}
