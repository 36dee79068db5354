/*
 * Stand-in for com.inzoom.axjni.JActiveX of the JNI-ActiveX bridge (Windows native, not served
 * by any registry): a component hosting an ActiveX control. This stand-in has no native bridge;
 * it shows an empty area and gives no control.
 */
package com.inzoom.axjni;

import java.awt.Canvas;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IUnknown;

/**
 * A component hosting the ActiveX control of the given program id.
 */
public class JActiveX extends Canvas {
    private static final long serialVersionUID = 1L;

    private final String progId;

    public JActiveX(String progId) {
        this.progId = progId;
    }

    public String getProgId() {
        return progId;
    }

    /** The hosted control; not available with this stand-in. */
    public IUnknown getUnknown() throws ComJniException {
        throw new ComJniException("ActiveX control " + progId + " is not available");
    }

    public void release() {
    }
}
