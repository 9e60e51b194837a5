// Stand-in for the AIR runtime's FREASErrorException; the AIR runtime is not served, so this plain copy lets the extensions run.
package com.adobe.fre;

public class FREASErrorException extends Exception {
    public FREASErrorException() {
    }

    public FREASErrorException(String message) {
        super(message);
    }
}
