package com.renlevex.ane.larix;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/**
 * The entry point AIR loads for the extension; it creates the one context the extension uses.
 */
public class LarixExtension implements FREExtension {

    private LarixExtensionContext context;

    @Override
    public void initialize() {
    }

    /**
     * Each call makes a new context and keeps only the latest; contextType is not read.
     */
    @Override
    public FREContext createContext(String contextType) {
        context = new LarixExtensionContext();
        return context;
    }

    @Override
    public void dispose() {
        context = null;
    }
}
