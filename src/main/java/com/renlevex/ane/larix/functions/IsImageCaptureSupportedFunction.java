/*
 * Returns an ActionScript Boolean showing whether StreamHelper reports that image capture is
 * supported.
 */
package com.renlevex.ane.larix.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;
import com.renlevex.ane.larix.StreamHelper;

public class IsImageCaptureSupportedFunction extends BaseFunction {

    @Override
    public FREObject call(FREContext context, FREObject[] freObjects) {
        super.call(context, freObjects);
        FREObject result = null;
        try {
            result = FREObject.newObject(StreamHelper.getInstance().isCaptureImageSupported());
        } catch (FREWrongThreadException e) {
            e.printStackTrace();
        }
        return result;
    }
}
