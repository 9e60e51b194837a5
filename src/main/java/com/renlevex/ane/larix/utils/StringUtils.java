package com.renlevex.ane.larix.utils;

import org.json.JSONObject;

public class StringUtils {

    public static String getEventErrorJSON( int listenerID, String errorMessage ) {
        // The message loses its line breaks so the JSON string literal stays on one line, and is
        // quoted as a JSON string.
        return String.format( "{ \"listenerID\": %d, \"errorMessage\": %s }", listenerID, JSONObject.quote( removeLineBreaks( errorMessage ) ) );
    }

    private static String removeLineBreaks( String message ) {
        return message.replace( "\n", "" ).replace( "\r", "" );
    }
}
