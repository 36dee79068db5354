/*
 * Stand-in for com.inzoom.comjni.ComJniException of the JNI-COM bridge (Windows native, not
 * served by any registry): a failure of a COM call.
 */
package com.inzoom.comjni;

/**
 * A COM call failed (with this stand-in: COM is not available).
 */
public class ComJniException extends Exception {
    private static final long serialVersionUID = 1L;

    public ComJniException(String message) {
        super(message);
    }
}
