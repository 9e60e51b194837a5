/*
 * Copies an AIR array into a Java array of strings, element by element and in order; any FRE
 * exception from reading an element goes out to the caller.
 */
package com.elsarix.core.utils;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

/**
 * Conversions from AIR objects to Java values.
 */
public class FREUtils
{

    public static String[] GetObjectAsArrayOfStrings ( FREArray array )
            throws FREInvalidObjectException, FREWrongThreadException, FRETypeMismatchException
    {
        // The long length is cast to int, and an empty AIR array gives an empty Java array.
        String[] strings = new String[ (int) array.getLength() ];
        for (int i = 0; i < strings.length; i++)
        {
            strings[i] = array.getObjectAt( i ).getAsString();
        }
        return strings;
    }


}
