/*
 * Reads booleans, ints, strings and floats from AIR objects and their named properties without
 * throwing. A null object, a null property, or a read that throws gives false, 0 or null. Errors
 * are logged through AIR.log, which prints only while logging is on. The property readers share
 * getProperty, which turns a null object into a null property.
 */
package com.renlevex.ane.larix.utils;

import com.adobe.fre.FREObject;

/**
 * Reads AIR values; a missing object or property, or one of another type, gives null, false or 0.
 */
public class FREObjectUtils {

    public static boolean getBoolean(FREObject object) {
        try {
            // A null object gives false without calling the FRE API.
            return object != null && object.getAsBool();
        } catch (Exception e) {
            AIR.log("getBoolean: " + e);
            return false;
        }
    }

    public static int getInt(FREObject object) {
        try {
            return object != null ? object.getAsInt() : 0;
        } catch (Exception e) {
            AIR.log("getInt: " + e);
            return 0;
        }
    }

    private static FREObject getProperty(FREObject object, String name) throws Exception {
        return object != null ? object.getProperty(name) : null;
    }

    public static String getStringProperty(FREObject object, String name) {
        try {
            FREObject property = getProperty(object, name);
            return property != null ? property.getAsString() : null;
        } catch (Exception e) {
            AIR.log("getStringProperty " + name + ": " + e);
            return null;
        }
    }

    public static int getIntProperty(FREObject object, String name) {
        try {
            // getInt catches its own errors, so this catch only sees a failure of getProperty.
            return getInt(getProperty(object, name));
        } catch (Exception e) {
            AIR.log("getIntProperty " + name + ": " + e);
            return 0;
        }
    }

    public static float getFloatProperty(FREObject object, String name) {
        try {
            FREObject property = getProperty(object, name);
            // The double is narrowed to float, so precision beyond about seven significant digits
            // is lost.
            return property != null ? (float) property.getAsDouble() : 0;
        } catch (Exception e) {
            AIR.log("getFloatProperty " + name + ": " + e);
            return 0;
        }
    }
}
