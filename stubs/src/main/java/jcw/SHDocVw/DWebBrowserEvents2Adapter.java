/*
 * Stand-in for jcw.SHDocVw.DWebBrowserEvents2Adapter of the generated Internet Explorer COM
 * wrapper (Windows native, not served by any registry): an empty listener of the browser events.
 */
package jcw.SHDocVw;

import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.Variant;

/**
 * Browser event listener doing nothing; override what is needed.
 */
public class DWebBrowserEvents2Adapter implements DWebBrowserEvents2 {
    public void titleChange(String title) {
    }

    public void windowClosing(boolean isChildWindow, boolean[] cancel) {
    }

    public void progressChange(int progress, int progressMax) {
    }

    public void newWindow2(IDispatch[] ppDisp, boolean[] cancel) {
    }

    public void statusTextChange(String text) {
    }

    public void downloadBegin() {
    }

    public void downloadComplete() {
    }

    public void beforeNavigate2(IDispatch pDisp, Variant[] url, Variant[] flags, Variant[] targetFrameName,
            Variant[] postData, Variant[] headers, boolean[] cancel) {
    }

    public void windowSetHeight(int height) {
    }

    public void windowSetWidth(int width) {
    }
}
