/*
 * Passes the Boolean from the first argument to StreamHelper.setSilence, which decides how silence
 * is applied to the stream.
 */
package com.renlevex.ane.larix.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.renlevex.ane.larix.StreamHelper;
import com.renlevex.ane.larix.utils.FREObjectUtils;

public class SetSilenceFunction extends BaseFunction {

    @Override
    public FREObject call(FREContext context, FREObject[] freObjects) {
        super.call(context, freObjects);

        boolean silence = FREObjectUtils.getBoolean(freObjects[0]);
        StreamHelper.getInstance().setSilence(silence);

        return null;
    }
}
