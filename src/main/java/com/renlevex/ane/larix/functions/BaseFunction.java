/*
 * Common parent of the native functions: it stores the calling context in AIR so later AIR.log and
 * AIR.dispatchEvent calls can reach it.
 */
package com.renlevex.ane.larix.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.renlevex.ane.larix.LarixExtensionContext;
import com.renlevex.ane.larix.utils.AIR;

public class BaseFunction implements FREFunction {

    @Override
    public FREObject call(FREContext context, FREObject[] freObjects) {
        // Subclasses call super.call first so that AIR has the current context before they log or
        // dispatch events.
        AIR.setContext((LarixExtensionContext) context);
        return null;
    }

}
