// Stand-in for the AIR runtime's FREFunction; the AIR runtime is not served, so this plain copy lets the extensions run.
package com.adobe.fre;

public interface FREFunction {
    FREObject call(FREContext context, FREObject[] args);
}
