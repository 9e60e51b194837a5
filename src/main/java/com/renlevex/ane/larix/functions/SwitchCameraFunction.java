/*
 * Answers every call by sending a switchCamera event that carries a message string; it does not
 * call StreamHelper or change the camera.
 */
package com.renlevex.ane.larix.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.renlevex.ane.larix.data.LarixEvent;
import com.renlevex.ane.larix.utils.AIR;

public class SwitchCameraFunction extends BaseFunction {

    @Override
    public FREObject call(FREContext context, FREObject[] freObjects) {
        super.call(context, freObjects);
        AIR.dispatchEvent(LarixEvent.SWITCH_CAMERA, "Not implemented yet.");
        return null;
    }
}
