/*
 * Stand-in for com.inzoom.comjni.Variant of the JNI-COM bridge (Windows native, not served by any
 * registry): a COM variant value.
 */
package com.inzoom.comjni;

/**
 * A COM variant holding a value.
 */
public class Variant {
    private final Object value;

    public Variant(Object value) {
        this.value = value;
    }

    public String getString() throws ComJniException {
        return value == null ? null : value.toString();
    }

    public int getInt() throws ComJniException {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        throw new ComJniException("Not a number: " + value);
    }
}
