/*
 * Two static readers look up a named property on an FREObject and convert it to a String or an
 * int. A null object skips the lookup. Any exception from the lookup or the conversion is passed
 * to AIR.log with the property name and returns the same default as a missing property.
 */
package com.renlevex.ane.sldp.utils;

import com.adobe.fre.FREObject;

/**
 * Reads properties of AIR objects; a missing object or property gives null or 0.
 */
public class FREObjectUtils {

    public static String getStringProperty( FREObject object, String name ) {
        try {
            FREObject property = object != null ? object.getProperty( name ) : null;
            return property != null ? property.getAsString() : null;
        } catch( Exception e ) {
            AIR.log( "getStringProperty " + name + ": " + e );
            return null;
        }
    }

    public static int getIntProperty( FREObject object, String name ) {
        try {
            FREObject property = object != null ? object.getProperty( name ) : null;
            return property != null ? property.getAsInt() : 0;
        } catch( Exception e ) {
            AIR.log( "getIntProperty " + name + ": " + e );
            return 0;
        }
    }

}
