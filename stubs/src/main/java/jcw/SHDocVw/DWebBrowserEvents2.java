/*
 * Stand-in for jcw.SHDocVw.DWebBrowserEvents2 of the generated Internet Explorer COM wrapper
 * (Windows native, not served by any registry): the browser's event interface.
 */
package jcw.SHDocVw;

import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.Variant;

/**
 * Events of the Internet Explorer control.
 */
public interface DWebBrowserEvents2 extends java.util.EventListener {
    void titleChange(String title);

    void windowClosing(boolean isChildWindow, boolean[] cancel);

    void progressChange(int progress, int progressMax);

    void newWindow2(IDispatch[] ppDisp, boolean[] cancel);

    void statusTextChange(String text);

    void downloadBegin();

    void downloadComplete();

    void beforeNavigate2(IDispatch pDisp, Variant[] url, Variant[] flags, Variant[] targetFrameName,
            Variant[] postData, Variant[] headers, boolean[] cancel);

    void windowSetHeight(int height);

    void windowSetWidth(int width);
}
