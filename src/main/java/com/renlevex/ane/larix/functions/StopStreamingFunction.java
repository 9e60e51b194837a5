/*
 * Tells StreamHelper to stop streaming; it returns null and reports no result of its own.
 */
package com.renlevex.ane.larix.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.renlevex.ane.larix.StreamHelper;

public class StopStreamingFunction extends BaseFunction {

    @Override
    public FREObject call(FREContext context, FREObject[] freObjects) {
        super.call(context, freObjects);
        StreamHelper.getInstance().stopStreaming();
        return null;
    }
}
