/*
 * Stand-in for jcw.SHDocVw.WebBrowser of the generated Internet Explorer COM wrapper (Windows
 * native, not served by any registry): the browser object. This stand-in has no COM; no browser
 * can be had from it.
 */
package jcw.SHDocVw;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.IUnknown;

/**
 * The Internet Explorer browser object of an ActiveX control.
 */
public abstract class WebBrowser implements IDispatch {

    /** The browser of a hosted control; not available with this stand-in. */
    public static WebBrowser getWebBrowserFromUnknown(IUnknown unknown) throws ComJniException {
        throw new ComJniException("The Internet Explorer control is not available");
    }

    public abstract void addDWebBrowserEvents2Listener(DWebBrowserEvents2 listener) throws ComJniException;

    public abstract void removeDWebBrowserEvents2Listener(DWebBrowserEvents2 listener) throws ComJniException;

    public abstract void navigate(String url) throws ComJniException;

    public abstract void setVisible(boolean visible) throws ComJniException;

    public abstract void stop() throws ComJniException;
}
