/*
 * Turns AIR logging on or off from the Boolean in the first argument; the setting affects later
 * AIR.log calls.
 */
package com.renlevex.ane.larix.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.renlevex.ane.larix.utils.AIR;
import com.renlevex.ane.larix.utils.FREObjectUtils;

public class SetLogEnabledFunction extends BaseFunction {

    @Override
    public FREObject call(FREContext context, FREObject[] freObjects) {
        super.call(context, freObjects);

        boolean showLogs = FREObjectUtils.getBoolean(freObjects[0]);
        AIR.setLogEnabled(showLogs);

        return null;
    }

}
