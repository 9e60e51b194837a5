// Stand-in for the AIR runtime's FREWrongThreadException; the AIR runtime is not served, so this plain copy lets the extensions run.
package com.adobe.fre;

public class FREWrongThreadException extends Exception {
    public FREWrongThreadException() {
    }

    public FREWrongThreadException(String message) {
        super(message);
    }
}
