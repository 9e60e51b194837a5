package com.elsarix.extension.googleidentity.utils;

import android.util.Log;

/**
 * Logs exceptions that the extension catches and does not report to AIR.
 */
public class Errors
{

    private static final String TAG = "GoogleIdentity";


    public static void handleException ( Exception e )
    {
        // valueOf turns a null message into the text "null" for Log.e.
        Log.e( TAG, String.valueOf( e.getMessage() ), e );
    }


}
