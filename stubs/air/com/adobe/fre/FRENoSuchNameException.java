// Stand-in for the AIR runtime's FRENoSuchNameException; the AIR runtime is not served, so this plain copy lets the extensions run.
package com.adobe.fre;

public class FRENoSuchNameException extends Exception {
    public FRENoSuchNameException() {
    }

    public FRENoSuchNameException(String message) {
        super(message);
    }
}
