// Stand-in for the AIR runtime's FREInvalidObjectException; the AIR runtime is not served, so this plain copy lets the extensions run.
package com.adobe.fre;

public class FREInvalidObjectException extends Exception {
    public FREInvalidObjectException() {
    }

    public FREInvalidObjectException(String message) {
        super(message);
    }
}
