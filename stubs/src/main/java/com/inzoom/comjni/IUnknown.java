/*
 * Stand-in for com.inzoom.comjni.IUnknown of the JNI-COM bridge (Windows native, not served by
 * any registry): a COM object reference.
 */
package com.inzoom.comjni;

/**
 * A reference to a COM object.
 */
public interface IUnknown {
    void release() throws ComJniException;
}
