// Stand-in for the AIR runtime's FREWrongThreadException; the AIR runtime is not served, so this stand-in, written from its callers, lets the extensions run.
package com.adobe.fre;

public class FREWrongThreadException extends Exception {
}
