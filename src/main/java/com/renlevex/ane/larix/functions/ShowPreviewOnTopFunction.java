/*
 * Passes the Boolean from the first argument to StreamHelper.showPreviewOnTop, which sets whether
 * the camera preview is drawn on top of the app display.
 */
package com.renlevex.ane.larix.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.renlevex.ane.larix.StreamHelper;
import com.renlevex.ane.larix.utils.FREObjectUtils;

public class ShowPreviewOnTopFunction extends BaseFunction {

    @Override
    public FREObject call(FREContext context, FREObject[] freObjects) {
        super.call(context, freObjects);

        boolean showOnTop = FREObjectUtils.getBoolean(freObjects[0]);
        StreamHelper.getInstance().showPreviewOnTop(showOnTop);

        return null;
    }
}
