/*
 * A viewer window for web pages with two display paths. On Windows it embeds the Shell.Explorer.1
 * ActiveX control through JActiveX and drives it through WebBrowser, whose events update the
 * title, status, cursor and window size. Those events also send navigations to setAddress and open
 * popups as IEPopupWindow instances. Elsewhere an AxxHtml pane loads pages through an AppOperation
 * queued on the application context. handleAddress is the entry point: it waits until the content
 * pane is visible, tracked by initialized, and then routes to setInternetExplorerAddress or
 * setPage. cleanUp detaches the event listener and releases the COM objects.
 */
package no.dravivio.client.appl.htmlviewer;

import com.inzoom.axjni.JActiveX;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.Dll;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.Variant;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

import jcw.SHDocVw.DWebBrowserEvents2Adapter;
import jcw.SHDocVw.WebBrowser;

import no.dravivio.client.gui.AppOperation;
import no.dravivio.client.gui.AxxHtml;
import no.dravivio.client.gui.AxxScrollPane;
import no.dravivio.client.gui.EntryBorder;
import no.dravivio.client.gui.addressing.Address;
import no.dravivio.client.gui.template.CommonWindow;
import no.dravivio.client.gui.template.IFileOperations;
import no.dravivio.client.gui.template.IRefreshOperations;
import no.dravivio.client.gui.template.cmd.OpenAction;
import no.dravivio.common.Logger;
import no.dravivio.common.OSUtil;

public class HtmlViewer extends CommonWindow implements IFileOperations, IRefreshOperations {
    private static final String TITLE = "HTML Viewer";
    private static final String MALFORMED_URL = "Could not connect to remote server:\n";
    private static final long NATIVE_LICENCE_KEY = 0L;

    private AxxHtml html;
    protected JActiveX ie;
    protected WebBrowser web;
    protected WebEventAdapter ieListener;
    /**
     * Stays true until the event listener has been attached to a browser object.
     */
    private boolean first = true;
    /**
     * Set by handleAddress from the content pane's visibility. No navigation happens while it is
     * false.
     */
    protected boolean initialized;

    static {
        // The native COM bridge is loaded once when the class loads, only on Windows, before any
        // JActiveX is created. "<bin>/." + "./lib" names the lib folder beside the working folder
        // bin, as ../lib/ext does elsewhere.
        if (OSUtil.isWindows()) {
            String dll = new File(".").getAbsoluteFile() + "./lib/ext/native/izmjnicom-1.5.dll";
            Logger.getLogger().debug("Loading dll " + dll);
            Dll.runRoyaltyFree(dll, NATIVE_LICENCE_KEY);
        }
    }

    private class WebEventAdapter extends DWebBrowserEvents2Adapter {
        /**
         * Width and height arrive as separate events. The window is resized only once both are
         * positive. Width 600 first gives d=(600,0) and no resize. Height 400 then calls
         * setSize(600,400). After that, either event alone resizes using the remembered other
         * value.
         */
        Dimension d = null;

        @Override
        public void titleChange(String title) {
            setTitle(TITLE + " - " + title);
        }

        @Override
        public void windowClosing(boolean IsChildWindow, boolean[] Cancel) {
            // Only a page closing a child window hides and cleans up this viewer; a top-level
            // close request is ignored.
            if (IsChildWindow) {
                hide();
                cleanUp();
            }
        }

        @Override
        public void progressChange(int Progress, int ProgressMax) {
        }

        @Override
        public void newWindow2(IDispatch[] ppDisp, boolean[] Cancel) {
            // invokeAndWait builds the popup's browser on the Swing event thread before its
            // WebBrowser is returned through ppDisp[0], so the control opens the new window inside
            // it. On any failure, Cancel[0] blocks the popup instead.
            final IEPopupWindow viewer = new IEPopupWindow(HtmlViewer.this);
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        viewer.run(HtmlViewer.this);
                        viewer.handleAddress(null);
                    }
                });
                ((Object[]) ppDisp)[0] = viewer.web;
            }
            catch (Throwable t) {
                Logger.getLogger().error("Unable to open popup window", t);
                Cancel[0] = true;
            }
        }

        @Override
        public void statusTextChange(final String text) {
            // Updates are handed to the Swing event thread because they change Swing components.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    setStatusText(text);
                }
            });
        }

        @Override
        public void downloadBegin() {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    setStatusProgress(-2);
                    if (address != null) {
                        setStatusText("Opening page " + address.toString() + "...", 1);
                    }
                }
            });
        }

        @Override
        public void downloadComplete() {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    setStatusText("Done", 2);
                    setCursor(null);
                    setStatusProgress(100);
                }
            });
        }

        @Override
        public void beforeNavigate2(IDispatch pDisp, Variant[] URL, Variant[] Flags,
                Variant[] TargetFrameName, Variant[] PostData, Variant[] Headers, boolean[] Cancel) {
            try {
                String url = URL[0].getString();
                // Navigations with non-zero flags are cancelled and sent through setAddress, so
                // the viewer's own address handling loads them. javascript: and mailto: links and
                // zero-flag navigations proceed in the control. Any error leaves the navigation
                // alone.
                if (Flags[0].getInt() != 0 &&
                        !url.startsWith("javascript:") &&
                        !url.startsWith("mailto:")) {
                    Cancel[0] = true;
                    setAddress(new Address(url));
                }
            }
            catch (Throwable t) {
            }
        }

        @Override
        public void windowSetHeight(int Height) {
            if (d == null) {
                d = new Dimension();
            }
            d.height = Height;
            if (d.width > 0) {
                setSize(d);
            }
        }

        @Override
        public void windowSetWidth(int Width) {
            if (d == null) {
                d = new Dimension();
            }
            d.width = Width;
            if (d.height > 0) {
                setSize(d);
            }
        }
    }

    @Override
    public void initUI() {
        super.initUI(HtmlViewerApplicationContext.ACTIONS);

        setTitle(TITLE);
        toolbar.setName(TITLE);

        setLocation(200, 200);
        setSize(500, 400);

        try {
            // Removes the Open button. If the lookup or removal throws, the toolbar is left as it
            // is.
            toolbar.remove(toolbar.getComponent(appContext.getAction(OpenAction.class)));
        }
        catch (Throwable t) {
        }

        setLayout(new BorderLayout());

        if (OSUtil.isWindows()) {
            ie = new JActiveX("Shell.Explorer.1");

            JPanel panel = new JPanel(new BorderLayout());
            panel.setBorder(new EntryBorder());
            panel.add(ie, BorderLayout.CENTER);
            add(panel, BorderLayout.CENTER);

            ieListener = new WebEventAdapter();
            try {
                // web starts null, so the listener is attached here. Setting first to false stops
                // setInternetExplorerAddress from attaching it again to the same object. A COM
                // failure aborts initUI as a RuntimeException.
                WebBrowser w = WebBrowser.getWebBrowserFromUnknown(ie.getUnknown());
                if (w != web) {
                    w.addDWebBrowserEvents2Listener(ieListener);
                    web = w;
                    first = false;
                }
            }
            catch (ComJniException e) {
                throw new RuntimeException(e);
            }

        }
        else {
            html = new AxxHtml();
            add(new AxxScrollPane(html), BorderLayout.CENTER);
            html.setEditable(false);

            html.addHyperlinkListener(new HyperlinkListener() {
                public void hyperlinkUpdate(HyperlinkEvent e) {
                    HyperlinkEvent.EventType id = e.getEventType();
                    // %20 and + in the link description are turned into spaces before use.
                    String action = fixSpaceFuckups(e.getDescription());
                    if (id == HyperlinkEvent.EventType.ACTIVATED) {
                        JEditorPane pane = (JEditorPane) e.getSource();
                        // Frame links are resolved inside the current document. Other activated
                        // links become a new address for the viewer.
                        if (e instanceof HTMLFrameHyperlinkEvent) {
                            HTMLFrameHyperlinkEvent evt = (HTMLFrameHyperlinkEvent) e;
                            HTMLDocument doc = (HTMLDocument) pane.getDocument();
                            doc.processHTMLFrameHyperlinkEvent(evt);
                        }
                        else {
                            setAddress(new Address(action));
                        }
                    }
                    else if (id == HyperlinkEvent.EventType.ENTERED) {
                        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                        setStatusText(action);
                    }
                    else if (id == HyperlinkEvent.EventType.EXITED) {
                        setCursor(null);
                        setStatusText(null);
                    }
                }
            });
        }
    }

    public void setInternetExplorerAddress(Address url) {
        // Calls made before the content pane is visible are dropped here; handleAddress retries
        // them.
        if (initialized) {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            try {
                WebBrowser w = WebBrowser.getWebBrowserFromUnknown(ie.getUnknown());

                // The listener is registered in initUI, and again whenever the
                // control returns a different browser object.
                if (first || w != web) {
                    w.addDWebBrowserEvents2Listener(ieListener);
                    first = false;
                }
                web = w;

                if (url != null) {
                    String tmp = url.toString();
                    if (tmp.indexOf("help") != -1) {
                        // strip help/help_id parameters before navigating
                        tmp = tmp.replaceAll("help(_id)?=.*?(,|\\z)", "");
                        tmp = tmp.replaceFirst("(,\\z)|(\\?\\z)", "");
                    }

                    web.navigate(tmp);
                }
                // Also runs when url is null, so the control is shown without navigating.
                web.setVisible(true);
            }
            catch (Throwable t) {
                setCursor(null);
                showErrorDialog(MALFORMED_URL + url);
                Logger.getLogger().error(MALFORMED_URL + url, t);
            }
        }
    }

    public void setPage(final URL url) {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        setStatusProgress(-2);
        setStatusText("Opening page " + url.toString() + "...", 1);

        // The load runs as a queued operation. The cursor and "Done" status are reset after it
        // both on success and on failure.
        appContext.addOp(new AppOperation() {
            @Override
            public Object execute() {
                try {
                    html.setPage(url);
                }
                catch (Throwable t) {
                    setCursor(null);
                    showErrorDialog(MALFORMED_URL + url);
                    Logger.getLogger().error(MALFORMED_URL + url, t);
                }

                setCursor(null);
                setStatusText("Done", 2);
                setStatusProgress(100);

                return null;
            }
        });
    }

    public void setPage(String url) {
        try {
            if (!url.startsWith("http:") && !url.startsWith("https:")) {
                url = "file:///" + url;
            }
            setPage(new URL(url));
        }
        catch (Exception e) {
            setCursor(null);
            showErrorDialog(MALFORMED_URL + url.toString());
        }
    }

    @Override
    public Address handleAddress(final Address address) {
        super.handleAddress(address);

        if (address != null) {
            appContext.setContextSensitiveHelp(address, null, null);
        }

        // A popup window re-checks visibility on every call instead of keeping an earlier result.
        if (this instanceof IEPopupWindow) {
            initialized = getContentPane().isVisible();
        }

        if (initialized) {
            if (OSUtil.isWindows()) {
                setInternetExplorerAddress(address);
            }
            else {
                setPage(address.toString());
            }
        }
        else {
            // Retries on the event thread with the window's current address field. Each retry
            // re-queues itself until the content pane is visible.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    initialized = getContentPane().isVisible();
                    handleAddress(HtmlViewer.this.address);
                }
            });
        }

        return address;
    }

    private String fixSpaceFuckups(String url) {
        url = replaceAll(url, "%20", " ");
        url = url.replace('+', ' ');
        return url;
    }

    /**
     * Literal replacement that searches from the start of the string after each change. a%20b%20c
     * gives a b c.
     */
    private String replaceAll(String url, String r, String w) {
        int pos = 0;
        int len = r.length();
        while ((pos = url.indexOf(r)) != -1) {
            url = url.substring(0, pos) + w + url.substring(pos + len);
        }
        return url;
    }

    public void open(String location) {
        handleAddress(new Address(location));
    }

    public void save(String location) {
        // not implemented
    }

    public void refresh() {
        if (html != null) {
            try {
                URL url = html.getPage();
                // A fresh document no longer holds the page URL, so setPage loads it again instead
                // of treating it as already shown.
                html.setDocument(html.getEditorKit().createDefaultDocument());
                html.setPage(url);
            }
            catch (IOException e) {
            }
        }
        // Also re-runs address handling, which reloads the embedded browser on Windows.
        handleAddress(getAddress());
    }

    public void copy() {
        if (html != null) {
            html.copy();
        }
    }

    @Override
    public void stop() {
        // Only the embedded browser can be stopped; the Swing pane path has no web object.
        if (web != null) {
            try {
                web.stop();
            }
            catch (ComJniException e) {
            }
        }
    }

    @Override
    public void cleanUp() {
        super.cleanUp();

        // Errors are swallowed, including when web or ie was never created on the non-Windows
        // path.
        try {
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
