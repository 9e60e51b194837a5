package com.renlevex.ane.larix.utils;

import android.util.Log;

import com.renlevex.ane.larix.LarixExtensionContext;

/**
 * Sends events to AIR through the context of the current call, and logs while logging is on.
 */
public class AIR {

    private static final String TAG = "LarixExtension";

    /**
     * Null until setContext; events sent before then are dropped without notice.
     */
    private static LarixExtensionContext context;
    private static boolean logEnabled;

    public static void setContext(LarixExtensionContext extensionContext) {
        context = extensionContext;
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    /**
     * Logging is off until setLogEnabled(true).
     */
    public static void log(String message) {
        if (logEnabled) {
            Log.i(TAG, message);
        }
    }

    public static void dispatchEvent(String type) {
        if (context != null) {
            // An event with no message carries an empty string, not null, as its data.
            context.dispatchStatusEventAsync(type, "");
        }
    }

    /**
     * The message goes as the error JSON, with listener id -1.
     */
    public static void dispatchEvent(String type, String message) {
        if (context != null) {
            context.dispatchStatusEventAsync(type, StringUtils.getEventErrorJSON(-1, message));
        }
    }
}
