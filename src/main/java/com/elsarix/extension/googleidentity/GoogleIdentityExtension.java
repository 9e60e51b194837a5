package com.elsarix.extension.googleidentity;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/**
 * The entry point AIR loads for the extension; it creates the one context the extension uses.
 */
public class GoogleIdentityExtension
        implements FREExtension
{

    private GoogleIdentityContext _context;


    @Override
    public void initialize ()
    {
    }


    /**
     * Each call makes a new context and keeps only the latest; contextType is not read.
     */
    @Override
    public FREContext createContext ( String contextType )
    {
        _context = new GoogleIdentityContext();
        return _context;
    }


    @Override
    public void dispose ()
    {
        // Only the reference is dropped; the context is not disposed here.
        _context = null;
    }


}
