/*
 * Stand-in for Adobe AIR's FREArray: an FREObject holding a fixed number of FREObjects.
 */
package com.adobe.fre;

public class FREArray extends FREObject {

    private FREArray(int numElements) {
        super(new FREObject[numElements]);
    }

    public static FREArray newArray(int numElements) {
        return new FREArray(numElements);
    }

    public long getLength() {
        return ((FREObject[]) value).length;
    }

    public FREObject getObjectAt(long index) {
        return ((FREObject[]) value)[(int) index];
    }

    public void setObjectAt(long index, FREObject object) {
        ((FREObject[]) value)[(int) index] = object;
    }
}
