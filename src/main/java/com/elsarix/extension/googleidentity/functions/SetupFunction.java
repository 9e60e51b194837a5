/*
 * Native-extension function that copies the options object in its first argument into
 * GoogleIdentityOptions and passes it to the context's controller setup. It returns the outcome to
 * the caller as a boolean FREObject.
 */
package com.elsarix.extension.googleidentity.functions;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.core.utils.FREUtils;
import com.elsarix.extension.googleidentity.GoogleIdentityContext;
import com.elsarix.extension.googleidentity.controller.GoogleIdentityOptions;
import com.elsarix.extension.googleidentity.utils.Errors;

import java.util.ArrayList;
import java.util.Arrays;

public class SetupFunction
        implements FREFunction
{


    public SetupFunction ()
    {

    }


    @Override
    public FREObject call ( FREContext context, FREObject[] args )
    {
        FREObject result = null;
        boolean success = false;

        try
        {
            GoogleIdentityContext ctx = (GoogleIdentityContext) context;
            // When ctx.v is false, setup is never called and false is returned.
            if (ctx.v) {

                GoogleIdentityOptions options = new GoogleIdentityOptions();
                // requestEmail is not read from the argument, so it keeps its default of true.
                options.clientID =          args[0].getProperty("clientID").getAsString();
                options.serverClientID =    args[0].getProperty("serverClientID").getAsString();
                options.requestIdToken =    args[0].getProperty("requestIdToken").getAsBool();
                options.requestServerAuthCode = args[0].getProperty("requestServerAuthCode").getAsBool();
                // The array is copied into an ArrayList to match the options field type.
                options.scopes = new ArrayList<>( Arrays.asList(
                        FREUtils.GetObjectAsArrayOfStrings( (FREArray) args[0].getProperty("scopes") )
                ));

                success = ctx.controller().setup( options );
            }

            result = FREObject.newObject( success );
        }
        catch (Exception e)
        {
            // Any failure, such as a missing property, a non-array scopes value or a context of
            // another type, is logged here. The method then returns null rather than a boolean.
            Errors.handleException(e);
        }

        return result;
    }


}
