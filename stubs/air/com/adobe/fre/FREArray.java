// Stand-in for the AIR runtime's FREArray; the AIR runtime is not served, so this stand-in, written from its callers, lets the extensions run.
package com.adobe.fre;

import java.util.ArrayList;
import java.util.List;

public class FREArray extends FREObject {

    private final List<FREObject> items = new ArrayList<>();

    private FREArray() {
        super(null);
    }

    public static FREArray newArray(int numElements) throws FREWrongThreadException {
        FREArray array = new FREArray();
        for (int i = 0; i < numElements; i++) {
            array.items.add(null);
        }
        return array;
    }

    public long getLength() throws FREInvalidObjectException, FREWrongThreadException {
        return items.size();
    }

    public FREObject getObjectAt(long index) throws FREInvalidObjectException, FREWrongThreadException {
        return items.get((int) index);
    }

    public void setObjectAt(long index, FREObject value) throws FREInvalidObjectException, FREWrongThreadException {
        while (items.size() <= index) {
            items.add(null);
        }
        items.set((int) index, value);
    }
}
