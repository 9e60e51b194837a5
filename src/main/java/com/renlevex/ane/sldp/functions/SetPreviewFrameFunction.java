/*
 * Passes the first argument as it is to the controller's setPreviewFrame, which reads the frame's
 * fields. Errors, including a missing argument, are only logged, and AIR gets null.
 */
package com.renlevex.ane.sldp.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.renlevex.ane.sldp.SldpPlayerExtensionContext;
import com.renlevex.ane.sldp.utils.AIR;

/**
 * Moves and sizes the preview to the given frame.
 */
public class SetPreviewFrameFunction implements FREFunction {

    @Override
    public FREObject call( FREContext context, FREObject[] args ) {
        try {
            ( (SldpPlayerExtensionContext) context ).getController().setPreviewFrame( args[0] );
        } catch( Exception e ) {
            AIR.log( "SetPreviewFrameFunction: " + e );
        }
        return null;
    }

}
