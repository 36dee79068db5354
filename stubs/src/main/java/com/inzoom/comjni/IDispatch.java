/*
 * Stand-in for com.inzoom.comjni.IDispatch of the JNI-COM bridge (Windows native, not served by
 * any registry): a COM automation object reference.
 */
package com.inzoom.comjni;

/**
 * A reference to a COM automation object.
 */
public interface IDispatch extends IUnknown {
}
