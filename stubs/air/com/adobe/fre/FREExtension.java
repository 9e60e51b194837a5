// Stand-in for the AIR runtime's FREExtension; the AIR runtime is not served, so this stand-in, written from its callers, lets the extensions run.
package com.adobe.fre;

public interface FREExtension {
    void initialize();

    FREContext createContext(String contextType);

    void dispose();
}
