/*
 * Tells StreamHelper to start streaming, using the stream already configured by
 * SetupStreamFunction; it returns null.
 */
package com.renlevex.ane.larix.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.renlevex.ane.larix.StreamHelper;

public class StartStreamingFunction extends BaseFunction {

    @Override
    public FREObject call(FREContext context, FREObject[] freObjects) {
        super.call(context, freObjects);
        StreamHelper.getInstance().startStreaming();
        return null;
    }
}
