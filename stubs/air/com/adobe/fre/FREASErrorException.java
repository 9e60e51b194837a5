// Stand-in for the AIR runtime's FREASErrorException; the AIR runtime is not served, so this stand-in, written from its callers, lets the extensions run.
package com.adobe.fre;

public class FREASErrorException extends Exception {
}
