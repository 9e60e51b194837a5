// Stand-in for the AIR runtime's FREByteArray; the AIR runtime is not served, so this stand-in, written from its callers, lets the extensions run.
// Setting the "length" property sizes it; its bytes are reachable between acquire() and release().
package com.adobe.fre;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class FREByteArray extends FREObject {

    private byte[] bytes = new byte[0];
    private boolean acquired;

    private FREByteArray() {
        super(null);
    }

    public static FREByteArray newByteArray() throws FREWrongThreadException {
        return new FREByteArray();
    }

    @Override
    public void setProperty(String name, FREObject value) throws FRETypeMismatchException, FREInvalidObjectException,
            FREASErrorException, FRENoSuchNameException, FREWrongThreadException {
        if (acquired) {
            throw new IllegalStateException("byte array is acquired");
        }
        if ("length".equals(name)) {
            bytes = Arrays.copyOf(bytes, value.getAsInt());
        } else {
            super.setProperty(name, value);
        }
    }

    public void acquire() throws FREInvalidObjectException, FREWrongThreadException {
        acquired = true;
    }

    public ByteBuffer getBytes() throws FREInvalidObjectException, FREWrongThreadException {
        if (!acquired) {
            throw new IllegalStateException("byte array is not acquired");
        }
        return ByteBuffer.wrap(bytes);
    }

    public long getLength() throws FREInvalidObjectException, FREWrongThreadException {
        return bytes.length;
    }

    public void release() throws FREInvalidObjectException, FREWrongThreadException {
        acquired = false;
    }

    @Override
    public String toString() {
        return "ByteArray(" + bytes.length + ")";
    }
}
