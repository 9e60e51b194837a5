/*
 * Logs every message at info level under one fixed tag; nothing turns it off.
 */
package com.renlevex.ane.sldp.utils;

import android.util.Log;

/**
 * Logging for the extension.
 */
public class AIR {

    private static final String TAG = "SldpPlayerExtension";

    public static void log( String message ) {
        Log.i( TAG, message );
    }

}
