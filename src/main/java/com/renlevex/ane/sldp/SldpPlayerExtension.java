/*
 * Entry point for the AIR runtime: each createContext call builds a new SldpPlayerExtensionContext
 * and keeps only the latest one, and dispose drops that reference.
 */
package com.renlevex.ane.sldp;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class SldpPlayerExtension implements FREExtension {

    private SldpPlayerExtensionContext _ctx;

    @Override
    public void initialize() {
    }

    @Override
    public FREContext createContext( String extId ) {
        _ctx = new SldpPlayerExtensionContext();

        return _ctx;
    }

    @Override
    public void dispose() {
        _ctx = null;
    }

}
