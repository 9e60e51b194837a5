// Stand-in for the AIR runtime's FRETypeMismatchException; the AIR runtime is not served, so this stand-in, written from its callers, lets the extensions run.
package com.adobe.fre;

public class FRETypeMismatchException extends Exception {
    public FRETypeMismatchException(String message) {
        super(message);
    }
}
