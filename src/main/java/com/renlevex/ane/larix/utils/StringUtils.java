package com.renlevex.ane.larix.utils;

public class StringUtils {

    public static String getEventErrorJSON( int listenerID, String errorMessage ) {
        // The message loses its line breaks so the JSON string literal stays on one line; quotes
        // are left as they are.
        return String.format( "{ \"listenerID\": %d, \"errorMessage\": \"%s\" }", listenerID, removeLineBreaks( errorMessage ) );
    }

    private static String removeLineBreaks( String message ) {
        return message.replace( "\n", "" ).replace( "\r", "" );
    }
}
