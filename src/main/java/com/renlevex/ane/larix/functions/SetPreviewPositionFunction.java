/*
 * Reads two integers, x then y, from the first two arguments and passes them to StreamHelper to
 * move the preview.
 */
package com.renlevex.ane.larix.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.renlevex.ane.larix.StreamHelper;
import com.renlevex.ane.larix.utils.FREObjectUtils;

public class SetPreviewPositionFunction extends BaseFunction {

    @Override
    public FREObject call(FREContext context, FREObject[] freObjects) {
        super.call(context, freObjects);

        int posX = FREObjectUtils.getInt(freObjects[0]);
        int posY = FREObjectUtils.getInt(freObjects[1]);

        StreamHelper.getInstance().setPreviewPosition(posX, posY);

        return null;
    }
}
