// Stand-in for the AIR runtime's FREFunction; the AIR runtime is not served, so this stand-in, written from its callers, lets the extensions run.
package com.adobe.fre;

public interface FREFunction {
    FREObject call(FREContext context, FREObject[] args);
}
