/*
 * Passes a capture request to the context's controller and always returns null to AIR. Any
 * exception, such as a context of another type, is only logged.
 */
package com.renlevex.ane.sldp.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.renlevex.ane.sldp.SldpPlayerExtensionContext;
import com.renlevex.ane.sldp.utils.AIR;

/**
 * Asks for a capture of the current picture.
 */
public class CaptureImageFunction implements FREFunction {

    @Override
    public FREObject call( FREContext context, FREObject[] args ) {
        try {
            ( (SldpPlayerExtensionContext) context ).getController().captureImage();
        } catch( Exception e ) {
            AIR.log( "CaptureImageFunction: " + e );
        }
        return null;
    }

}
