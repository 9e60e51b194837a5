/*
 * Reads the first argument as a Boolean and passes it to the controller's showPreviewOnTop. A
 * missing or non-Boolean argument, or any other exception, is logged, and the call returns null.
 */
package com.renlevex.ane.sldp.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.renlevex.ane.sldp.SldpPlayerExtensionContext;
import com.renlevex.ane.sldp.utils.AIR;

/**
 * Puts the preview above or below the stage.
 */
public class ShowPreviewOnTopFunction implements FREFunction {

    @Override
    public FREObject call( FREContext context, FREObject[] args ) {
        try {
            ( (SldpPlayerExtensionContext) context ).getController().showPreviewOnTop( args[0].getAsBool() );
        } catch( Exception e ) {
            AIR.log( "ShowPreviewOnTopFunction: " + e );
        }
        return null;
    }

}
