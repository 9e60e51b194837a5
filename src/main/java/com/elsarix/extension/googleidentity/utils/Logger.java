package com.elsarix.extension.googleidentity.utils;

import android.util.Log;

/**
 * Debug logging with a format string, through android.util.Log.
 */
public class Logger
{

    public static void d ( String tag, String message, Object... args )
    {
        // The message is a format string, so a literal percent sign in it needs to be written as
        // "%%".
        Log.d( tag, String.format( message, args ) );
    }


}
