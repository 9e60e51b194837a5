/*
 * Acts as the AIR context of the Google identity extension. getFunctions tells AIR that the
 * ActionScript name "setup" runs SetupFunction. controller() builds the controller on first use
 * and hooks it to the activity's results. dispatchEvent forwards the controller's events to AIR
 * asynchronously. The controller lives from the first controller() call until dispose, which
 * unhooks and disposes it.
 */
package com.elsarix.extension.googleidentity;

import com.adobe.air.AndroidActivityWrapper;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.googleidentity.controller.GoogleIdentityController;
import com.elsarix.extension.googleidentity.functions.SetupFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps the ActionScript function names to native functions and owns the one controller, which it
 * registers for the activity's results.
 */
public class GoogleIdentityContext
        extends FREContext
        implements IExtensionContext
{

    /**
     * The extension's licence flag; SetupFunction runs setup only while it is true.
     */
    public boolean v = false;

    private GoogleIdentityController _controller = null;


    @Override
    public Map<String, FREFunction> getFunctions ()
    {
        Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();

        functionMap.put( "setup", new SetupFunction() );

        return functionMap;
    }


    public GoogleIdentityController controller ()
    {
        // The controller is created and registered in the same step, so each controller this
        // context makes is registered once.
        if (_controller == null)
        {
            _controller = new GoogleIdentityController( this );
            AndroidActivityWrapper.GetAndroidActivityWrapper().addActivityResultListener( _controller );
        }
        return _controller;
    }


    @Override
    public void dispose ()
    {
        if (_controller != null)
        {
            // The controller is unregistered before it is disposed, so the wrapper stops sending
            // it results. Setting the field to null lets a later controller() call build a new
            // one.
            AndroidActivityWrapper.GetAndroidActivityWrapper().removeActivityResultListener( _controller );
            _controller.dispose();
            _controller = null;
        }
    }


    @Override
    public void dispatchEvent ( String code, String data )
    {
        dispatchStatusEventAsync( code, data );
    }


}
