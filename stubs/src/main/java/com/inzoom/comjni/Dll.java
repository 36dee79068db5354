/*
 * Stand-in for com.inzoom.comjni.Dll of the JNI-COM bridge (Windows native, not served by any
 * registry): loading the native bridge. This stand-in has no native bridge and refuses.
 */
package com.inzoom.comjni;

/**
 * Loads the native COM bridge.
 */
public final class Dll {
    private Dll() {
    }

    /**
     * Loads the native bridge with a licence key; this stand-in refuses always.
     */
    public static void runRoyaltyFree(String dllPath, long key) {
        throw new UnsupportedOperationException("The native COM bridge is not available: " + dllPath);
    }
}
