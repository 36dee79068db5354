package no.dravivio.client.appl.htmlviewer;

import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.common.Env;

/**
 * Window opened for Internet Explorer new-window requests. It uses the parent's application
 * context.
 */
public class IEPopupWindow extends HtmlViewer {

    public IEPopupWindow(DesktopWindow parent) {
        super();
        this.parent = parent;
        this.appContext = parent.getApplicationContext();
    }

    @Override
    public void setConfig(Env env) {
        // ignore...
    }

    @Override
    public void cleanUp() {
        // release only the browser, without the window cleanup of the superclass
        try {
            // Same release order as HtmlViewer: listener first, then browser, then control.
            web.removeDWebBrowserEvents2Listener(ieListener);
            web.release();
        }
        catch (Throwable t) {
            // could not release
        }

        try {
            ie.release();
        }
        catch (Throwable t) {
            // could not release (but probably never existed)
        }
    }
}
