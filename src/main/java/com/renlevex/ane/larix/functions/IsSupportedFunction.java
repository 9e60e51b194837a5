/*
 * Returns true when the device runs Android API level 16 or higher, the Jelly Bean release.
 */
package com.renlevex.ane.larix.functions;

import android.os.Build;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

public class IsSupportedFunction extends BaseFunction {

    @Override
    public FREObject call(FREContext context, FREObject[] freObjects) {
        super.call(context, freObjects);
        // For example, a device at API 15 gets false and one at API 21 gets true.
        boolean isSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
        FREObject result = null;
        try {
            result = FREObject.newObject(isSupported);
        } catch (FREWrongThreadException e) {
            e.printStackTrace();
        }
        return result;
    }
}
