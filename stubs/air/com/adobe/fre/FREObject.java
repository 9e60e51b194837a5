// Stand-in for the AIR runtime's FREObject; the AIR runtime is not served, so this stand-in, written from its callers, lets the extensions run.
// It holds a value (null, boolean, number or string) or an object's named properties.
package com.adobe.fre;

import java.util.LinkedHashMap;
import java.util.Map;

public class FREObject {

    private final Object value;
    private final Map<String, FREObject> properties = new LinkedHashMap<>();

    FREObject(Object value) {
        this.value = value;
    }

    /** A new ActionScript object of the class; this stand-in makes a plain object with no properties. */
    public FREObject(String className, FREObject[] constructorArgs) {
        this(null);
    }

    public static FREObject newObject(boolean value) throws FREWrongThreadException {
        return new FREObject(value);
    }

    public static FREObject newObject(int value) throws FREWrongThreadException {
        return new FREObject(value);
    }

    public static FREObject newObject(double value) throws FREWrongThreadException {
        return new FREObject(value);
    }

    public static FREObject newObject(String value) throws FREWrongThreadException {
        return new FREObject(value);
    }

    private <T> T valueAs(Class<T> type) throws FRETypeMismatchException {
        if (!type.isInstance(value)) {
            throw new FRETypeMismatchException("not a " + type.getSimpleName() + ": " + value);
        }
        return type.cast(value);
    }

    public boolean getAsBool() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
        return valueAs(Boolean.class);
    }

    public int getAsInt() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
        return valueAs(Number.class).intValue();
    }

    public double getAsDouble() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
        return valueAs(Number.class).doubleValue();
    }

    public String getAsString() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
        return valueAs(String.class);
    }

    public FREObject getProperty(String name) throws FRETypeMismatchException, FREInvalidObjectException,
            FREASErrorException, FRENoSuchNameException, FREWrongThreadException {
        return properties.get(name);
    }

    public void setProperty(String name, FREObject value) throws FRETypeMismatchException, FREInvalidObjectException,
            FREASErrorException, FRENoSuchNameException, FREWrongThreadException {
        properties.put(name, value);
    }

    @Override
    public String toString() {
        return value != null ? value.toString() : properties.isEmpty() ? "null" : properties.toString();
    }
}
