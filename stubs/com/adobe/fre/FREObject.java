/*
 * Stand-in for Adobe AIR's FREObject (AIR's runtime is served by no registry): holds one value.
 * A whole number reads as int or double, as an AS3 number does; any other kind is a type mismatch.
 */
package com.adobe.fre;

public class FREObject {

    final Object value;

    FREObject(Object value) {
        this.value = value;
    }

    public static FREObject newObject(String value) {
        return new FREObject(value);
    }

    public static FREObject newObject(int value) {
        return new FREObject(value);
    }

    public static FREObject newObject(double value) {
        return new FREObject(value);
    }

    public static FREObject newObject(boolean value) {
        return new FREObject(value);
    }

    public String getAsString() throws FRETypeMismatchException {
        return (String) as(String.class);
    }

    public int getAsInt() throws FRETypeMismatchException {
        if (value instanceof Double && (Double) value == Math.rint((Double) value)) return ((Double) value).intValue();
        return (Integer) as(Integer.class);
    }

    public double getAsDouble() throws FRETypeMismatchException {
        if (value instanceof Integer) return (Integer) value;
        return (Double) as(Double.class);
    }

    public boolean getAsBool() throws FRETypeMismatchException {
        return (Boolean) as(Boolean.class);
    }

    private Object as(Class<?> type) throws FRETypeMismatchException {
        if (!type.isInstance(value)) throw new FRETypeMismatchException();
        return value;
    }
}
