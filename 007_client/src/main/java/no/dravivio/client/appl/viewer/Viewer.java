/*
 * Shows one viewer app at a time in a card-layout content pane, with a ProtocolManager picking the
 * app for each address. open validates the address and may swap an "object" address for the
 * object's preferred view. It then creates or reuses the app, swaps the per-viewer toolbars and
 * records the address in the navigation toolbar's history. Toolbars that arrive while a viewer is
 * being switched in are queued per viewer in the toolbars map and installed when it is shown;
 * allowAddToolbar chooses between direct install and queueing. Addresses opened before setConfig
 * are held and reopened on the Swing event thread, and getConfig writes app and toolbar settings
 * back into the Env.
 */
package no.dravivio.client.appl.viewer;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.AxxAddressRadioButtonMenuItem;
import no.dravivio.client.gui.AxxMenuBar;
import no.dravivio.client.gui.AxxMenuItem;
import no.dravivio.client.gui.AxxPopupButton;
import no.dravivio.client.gui.AxxPopupMenu;
import no.dravivio.client.gui.AxxSpace;
import no.dravivio.client.gui.ClosePane;
import no.dravivio.client.gui.Desktop;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.DockedWrapper;
import no.dravivio.client.gui.ICustomUI;
import no.dravivio.client.gui.IFrame;
import no.dravivio.client.gui.IOpenLinks;
import no.dravivio.client.gui.Toolbar;
import no.dravivio.client.gui.ToolbarConstraints;
import no.dravivio.client.gui.ToolbarContainer;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.CommandAction;
import no.dravivio.client.gui.action.CommandID;
import no.dravivio.client.gui.action.CommandManager;
import no.dravivio.client.gui.addressing.Address;
import no.dravivio.client.gui.addressing.INavigational;
import no.dravivio.client.gui.addressing.MOIDPath;
import no.dravivio.client.gui.template.CommonWindow;
import no.dravivio.client.gui.template.INavigationOperations;
import no.dravivio.client.gui.template.cmd.BackAction;
import no.dravivio.client.gui.template.cmd.ForwardAction;
import no.dravivio.client.gui.toolbar.AxxNavigationToolbar;
import no.dravivio.client.util.MOIDContext;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.ContextStore;
import no.dravivio.common.Env;
import no.dravivio.common.Logger;
import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.mgt.MOID;

/**
 * Top level browser window.
 */

public class Viewer extends CommonWindow
        implements INavigationOperations, INavigational, IOpenLinks {
    private static final String TITLE = "$Viewer.BROWSER";
    private static final String NO_VIEWER = "No viewer available for:\n";
    private static final String TOOLBARS = "toolbars";
    /**
     * Prefix that setAppFocus strips from menu command strings; the rest names an action looked up
     * in the focused app's context.
     */
    private static final String ACTIVE = "%ENV.ACTIVE%.";

    /**
     * Profile property keys read by isViewMenuEnabled; the defaults there are "true", no feature,
     * and a view count of -1.
     */
    private static final String PROP_VIEWMENU_ENABLED = "Viewer.ViewMenu.Enabled";
    private static final String PROP_VIEWMENU_FEATURE = "Viewer.ViewMenu.Feature";
    private static final String PROP_VIEWMENU_VIEWCNT = "Viewer.ViewMenu.ViewCount";

    protected ProtocolManager mgr;
    protected DesktopWindow current;
    protected AxxNavigationToolbar navToolbar;
    /**
     * Maps each ProtocolViewer to the ArrayList of toolbars it added. addToolbar fills it while
     * allowAddToolbar is false, addToolbars and removeToolbars install and take them out, and
     * getConfig saves their constraints.
     */
    private HashMap toolbars;
    /**
     * nextViewer is non-null only inside open while a viewer is being switched in, and it keys the
     * toolbars queued by addToolbar. currentViewer is the viewer shown last.
     */
    private ProtocolViewer nextViewer, currentViewer;
    /**
     * While true, addToolbar installs straight into the container; while false it queues under
     * nextViewer, or drops the toolbar if nextViewer is null.
     */
    protected boolean allowAddToolbar = true;
    private Env env, toolbarEnv;
    /**
     * Address received by open before setConfig; setConfig reopens it later.
     */
    private Address lazyAddress;
    private Address currentAddress;
    /**
     * Set by setConfig; until then open only stores the address in lazyAddress.
     */
    private boolean initialized;
    protected boolean docked = true;
    private JPopupMenu viewsMenu;
    protected ContextStore contextStore = new ContextStore();
    private MOIDContext moidContext = new MOIDContext();
    private MOID moid;
    private AxxPopupButton views;
    /**
     * True only while the views menu listener runs open. It stops the preferred view from
     * replacing the chosen one and keeps the switch out of the history.
     */
    private boolean switchView;

    private JPanel content;
    private CardLayout cardLayout;

    /**
     * Sets allowAddToolbar to true only around installing the navigation toolbar, then sets it to
     * false so later toolbars from apps are queued per viewer.
     */
    public void initUI() {
        initUI(ViewerApplicationContext.ACTIONS);
        toolbars = new HashMap();
        navToolbar = new AxxNavigationToolbar();
        views = new AxxPopupButton("Views", "Views.gif", viewsMenu = new AxxPopupMenu());
        navToolbar.add(new AxxSpace(2, 2));
        navToolbar.add(views);
        appContext.add(navToolbar.getBackAction());
        appContext.add(navToolbar.getForwardAction());
        allowAddToolbar = true;

        // The inherited menu bar and toolbar are taken out; menus and toolbars then come from the
        // apps shown.
        getToolbarContainer().remove(getMenuBar());
        getToolbarContainer().remove(toolbar);
        addToolbar(navToolbar);

        getToolbarContainer().setToolbarConstraints(navToolbar, new ToolbarConstraints(2, 1));
        allowAddToolbar = false;

        setLocation(266, 105);
        setSize(724, 627);

        setLayout(new BorderLayout());

        mgr = new ProtocolManager();
        mgr.getViewers();
        // These contexts, plus "address" added in open, are what resolveContext fills view
        // addresses from.
        contextStore.addContext("env", Env.getInstance());
        contextStore.addContext("selected", moidContext);

        //install the navToolbar in the app context if it is not already set
        ApplicationContext global = Desktop.getInstance().getApplicationContext();
        if (global != null && (AxxNavigationToolbar) global.get(AxxNavigationToolbar.class) == null)
            global.setActive(AxxNavigationToolbar.class, navToolbar);

        setAddressable(this);

        // Each app's UI becomes a card keyed by its class name, the same key setViewer passes to
        // cardLayout.show.
        cardLayout = new CardLayout();
        content = new JPanel(cardLayout);
        content.setFocusable(true);
        setContentPane(content);
    }

    public void open(String address) {
        open(new Address(address));
    }

    /**
     * Installs the toolbars queued under nextViewer, so it must run while open still holds
     * nextViewer, before open clears it.
     */
    private void setViewer(DesktopWindow app) {
        JComponent viewer = (JComponent) app.getUI();

        if (current != null)
            current.getUI().setVisible(false);

        viewer.setVisible(true);
        cardLayout.show(content, app.getClass().getName());

        addToolbars(nextViewer);
        current = app;
    }

    /**
     * True only when the menu holds as many items as the list and each list address matches some
     * item by absolute path. For example, 2 addresses against 3 items gives false, and a null list
     * gives false.
     */
    private boolean containsAll(Address[] list) {
        if (list != null) {
            Component[] items = viewsMenu.getComponents();

            if (list.length != items.length)
                return false;

            for (int l = 0; l < list.length; l++) {
                boolean found = false;

                for (int i = 0; i < items.length; i++)
                    if (((AxxAddressRadioButtonMenuItem) items[i]).getAddress().getAbsolutePath().equals(list[l].getAbsolutePath()))
                        found = true;

                if (!found)
                    return false;
            }

            return true;
        }

        else
            return false;
    }

    /**
     * Rebuilds the menu each time. The first item is selected by default, but if items equal the
     * resolved-from address of currentAddress, the last such item wins. The Views button is
     * enabled only when at least one item was added.
     */
    private void buildViewMenu(Address[] list) {
        boolean enabled = false;
        viewsMenu.removeAll();
        int num_views = (list != null ? list.length : 0);
        if (isViewMenuEnabled(num_views) && list != null) {
            AxxAddressRadioButtonMenuItem selectItem = null;
            for (int i = 0; i < list.length; ++i) {
                Address itemAdr = list[i];
                AxxAddressRadioButtonMenuItem item = new AxxAddressRadioButtonMenuItem(itemAdr);
                if (selectItem == null) {
                    selectItem = item;
                }
                viewsMenu.add(item);
                item.addActionListener(viewsMenuListener);
                boolean select = itemAdr.equals(currentAddress.getResolvedFromAddress());
                if (select) {
                    selectItem = item;
                }
                enabled = true;
            }
            if (selectItem != null)
                selectItem.setSelected(true);
        }

        views.setEnabled(enabled);
    }

    /**
     * Checks if the views menu is enabled in the profile or not.
     *
     * @param num_views number of views for the current object
     */
    private boolean isViewMenuEnabled(int num_views) {
        boolean rc = false;
        String enabled = ApplicationRunner.getCurrentProfile().getProperty(PROP_VIEWMENU_ENABLED, "true");
        if ("true".equalsIgnoreCase(enabled)) {
            String feature = ApplicationRunner.getCurrentProfile().getProperty(PROP_VIEWMENU_FEATURE, null);
            // A missing feature property means no feature check.
            if (feature == null || MgtUtil.getInstance().isFeatureEnabled(feature)) {
                // The default of -1 lets any count pass, zero included; a non-numeric value logs a
                // warning and keeps -1. Example: ViewCount "2" with 1 view gives 1 >= 2, false, so
                // the menu stays disabled.
                int viewcnt = -1;
                try {
                    viewcnt = Integer.parseInt(ApplicationRunner.getCurrentProfile().getProperty(PROP_VIEWMENU_VIEWCNT, "-1"));
                } catch (NumberFormatException nfe) {
                    log.warn("Illegal value for " + PROP_VIEWMENU_VIEWCNT);
                }
                rc = num_views >= viewcnt;
            }
        }
        return rc;
    }

    /**
     * Returns the address as finally handled: null if validateAddress rejects it, otherwise
     * possibly replaced by the preferred view and then by the app's handleAddress. Before
     * initialization the address is only stored.
     */
    public Address open(Address address) {
        // Set before validation so buildViewMenu compares against it; it is replaced if a
        // preferred view is used.
        currentAddress = address;
        address = mgr.validateAddress(appContext, address);

        if (address != null) {
            if (initialized) {
                // The address before any preferred-view swap; this is what goes into history, so
                // going Back reopens the object and the preference is applied again.
                Address orgAddress = address;
                moid = address.getMOID();
                MOIDPath mp = address.getMOIDPath();
                // Keeps the MOID path and the "moidpath" parameter in step in both directions. An
                // absent or empty parameter leaves the path null.
                if (mp == null) {
                    String moidPathStr = address.getParam("moidpath");
                    if (moidPathStr != null && moidPathStr.length() > 0)
                        mp = new MOIDPath(moidPathStr);
                    address.setMOIDPath(mp);
                } else {
                    address.setParam("moidpath", mp.toString());
                }

                moidContext.setMOIDPath(mp);
                contextStore.addContext("address", address);

                // The preferred view applies only to "object" addresses with a MOID, and not when
                // the user picked a view from the menu.
                if (!switchView && "object".equals(address.getProtocol()) && moid != null) {
                    Address preferredView = ViewConfigManager.getInstance().getPreferredView(moid);
                    if (preferredView != null) {
                        if (MOIDPath.isMOIDPath(address)) {
                            moidContext.setMOIDPath(address.getMOIDPath());
                        } else {
                            moidContext.setMOID(moid);
                        }
                        String adr = CommandManager.resolveContext(preferredView.toString(), contextStore, CommandManager.ReturnMode.BLANK);
                        address = new Address(adr);
                        address.setMOIDPath(mp);
                        // Records the stored view so buildViewMenu can select its menu item.
                        address.setResolvedFromAddress(preferredView);
                        currentAddress = address;
                    }
                }
                this.address = address;
                // With no viewer for the address, it is passed to mgr.execute instead of being
                // shown.
                ProtocolViewer viewer = mgr.getDefaultViewer(address);
                DesktopWindow app = null;
                orgAddress.setSource(this);
                address.setSource(this);
                if (viewer != null) {
                    IFrame frame = (current != null ? current.getFrame() : null);
                    boolean focus = false;

                    // Focus is read from the old docked pane before the switch so the new app can
                    // take it over.
                    if (frame instanceof DockedWrapper && ((DockedWrapper) frame).getContentPane() instanceof ClosePane)
                        focus = ((ClosePane) ((DockedWrapper) frame).getContentPane()).hasFocus();

                    // Set before createApp so toolbars the new app adds during creation are queued
                    // under this viewer.
                    nextViewer = viewer;
                    app = viewer.getApp();

                    if (currentViewer != null && viewer != currentViewer) {
                        removeToolbars(currentViewer);
                    }

                    // An app is created once per viewer and then reused. Its config comes from env
                    // under the app's id, or an empty Env if none is saved; env is non-null here
                    // because initialized is set only by setConfig.
                    if (app == null) {
                        app = viewer.createApp(this, docked);

                        final String p = address.getProtocol();

                        content.add((Component) app.getUI(), app.getClass().getName());

                        if (p != null && !p.equals("app://")) {
                            app.setTitle(TITLE);
                        }

                        viewerCreated(viewer);
                        Env appConfig = env.getEnv(app.getId());
                        updateAppContext(app.getApplicationContext());

                        if (appConfig == null) appConfig = new Env();
                        app.setConfig(appConfig);
                    }

                    if (currentViewer != null && viewer != currentViewer && currentViewer.getApp() instanceof ICustomUI) {
                        ((ICustomUI) currentViewer.getApp()).pageWillBecomeInvisible();
                    }

                    if (current != null && current.getAppFocus() == current) {
                        content.requestFocus();
                    }

                    // setViewer runs only when the app changes, so toolbars are reinstalled only
                    // on a real switch.
                    if (app != current) setViewer(app);
                    currentViewer = viewer;

                    if (app != null) {
                        // The app may rewrite the address; the "focus" parameter is read from its
                        // result.
                        address = app.handleAddress(address);
                        if (!switchView) {
                            navToolbar.add(orgAddress);
                        }
                        String value = address.getParam("focus");
                        if (value != null && value.equals("true"))
                            app.postAppFocus();

                        if (focus)
                            app.postAppFocus();
                    } else showErrorDialog(NO_VIEWER + address.toString());
                }

                else {
                    mgr.execute(address);
                }

                // Cleared so later toolbars are not queued under this viewer.
                nextViewer = null;
            } else lazyAddress = address;
        }

        // Runs for deferred and rejected addresses too; when there is no MOID path it falls back
        // to moid, which may still hold the previous object's MOID.
        if (address != null && MOIDPath.isMOIDPath(address)) {
            moidContext.setMOIDPath(new MOIDPath(address.getPath()));
        } else {
            moidContext.setMOID(moid);
        }

        // The views menu exists only for addresses with a MOID, built from the views registered
        // for it.
        if (moid != null) {
            buildViewMenu(ViewConfigManager.getInstance().getViews(moid));
        } else {
            views.setEnabled(false);
        }

        setStatusText("Ready");
        if (current != null && current.getAppFocus() != null && current.getAppFocus() == current)
            content.requestFocus();

        return address;
    }

    public Address handleAddress(Address address) {
        return open(address);
    }

    public void back() {
        navToolbar.back();
    }

    public void forward() {
        navToolbar.forward();
    }

    public void home() {
    }

    /**
     * An AxxMenuBar is named "Menu" so setAppFocus can find it by that name.
     */
    public void addToolbar(Toolbar toolbar, ToolbarConstraints c) {
        if (toolbar instanceof AxxMenuBar)
            toolbar.setName("Menu");
        if (allowAddToolbar)
            super.addToolbar(toolbar, c);
        else {
            // toolbars of a viewer are kept until the viewer is shown
            if (nextViewer != null) {
                ArrayList list = (ArrayList) toolbars.get(nextViewer);

                if (list == null) {
                    list = new ArrayList();
                    toolbars.put(nextViewer, list);
                }

                list.add(toolbar);
            }
        }
    }

    /**
     * Constraints come from the toolbar itself, else from toolbarEnv under the toolbar's ID, else
     * (-1, 1). allowAddToolbar is raised for the loop so the addToolbar calls install instead of
     * queueing.
     */
    private void addToolbars(ProtocolViewer viewer) {
        ArrayList<Toolbar> list = (ArrayList<Toolbar>) toolbars.get(viewer);

        allowAddToolbar = true;

        if (list != null) {
            int num = list.size();

            for (int i=0 ; i < num; i++) {
                Toolbar toolbar = list.get(i);
                ToolbarConstraints c = toolbar.getConstraints();

                if (c == null) {
                    Env toolbarConfig = toolbarEnv.getEnv(toolbar.getID());

                    if (toolbarConfig != null) c = new ToolbarConstraints(toolbarConfig);
                    else c = new ToolbarConstraints(-1, 1);
                }

	            addToolbar(toolbar, c);

                // A "Standard" toolbar with just one component is taken out right after adding,
                // but stays in the list, so its constraints are still saved.
                if (toolbar.getComponentCount() == 1 && toolbar.getID().equals("Standard")) {
                    getToolbarContainer().remove(toolbar);
                }
            }

            getToolbarContainer().repaint();
        }

        allowAddToolbar = false;
    }

    /**
     * Toolbars leave the container but stay in the map for the next addToolbars. Constraints read
     * before removal are set again, so the toolbar can return to the same place.
     */
    private void removeToolbars(ProtocolViewer viewer) {
        ArrayList<Toolbar> list = (ArrayList<Toolbar>) toolbars.get(viewer);

        if (list != null) {
            ToolbarContainer cont = getToolbarContainer();
            int num = list.size();

            for (int i=0 ; i < num; i++) {
                Toolbar toolbar = list.get(i);
                ToolbarConstraints c = toolbar.getConstraints();

                cont.remove(toolbar);

                if (c != null)
                    toolbar.setConstraints(c);
            }
        }
    }

    /**
     * Needs setConfig first, since it writes into env and toolbarEnv. App configs are stored under
     * each app's id, and queued toolbars' constraints under their IDs inside the "toolbars" entry.
     */
    public Env getConfig() {
        ProtocolViewer[] viewers = mgr.getViewers();

        for (int i = 0; i < viewers.length; i++) {
            DesktopWindow app = viewers[i].getApp();

            if (app != null) {
                Env appConfig = app.getConfig();
                if (appConfig != null)
                    env.set(app.getId(), appConfig);
            }
        }

        Iterator iter = toolbars.values().iterator();
        Toolbar toolbar;
        ToolbarConstraints c;

        while (iter.hasNext()) {
            ArrayList list = (ArrayList) iter.next();

            if (list != null) {
                int num = list.size();

                for (int i=0 ; i < num; i++) {
                    toolbar = (Toolbar) list.get(i);
                    c = toolbar.getConstraints();
                    if (c != null)
		                toolbarEnv.set(toolbar.getID(), c.getEnv());
                }
            }
        }

	    env.set(TOOLBARS, toolbarEnv);

        return env;
    }

    /**
     * The pending address is reopened with invokeLater, after this call returns, and cleared once
     * opened.
     */
    public void setConfig(Env env) {
        this.env = env;
        toolbarEnv = env.getEnv(TOOLBARS);
        if (toolbarEnv == null) toolbarEnv = new Env();

        initialized = true;

        if (lazyAddress != null) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    open(lazyAddress);
                    lazyAddress = null;
                }
            });
        }
    }

    /**
     * Gives each newly created app's context this viewer as its navigation target and the shared
     * Back and Forward actions.
     */
    protected void updateAppContext(ApplicationContext context) {
	    context.setActive(INavigationOperations.class, this);
	    context.add(appContext.getAction(BackAction.class));
	    context.add(appContext.getAction(ForwardAction.class));
    }

    /**
     * Returns the shown app's UI, or the window's own UI before any app is shown.
     */
    public Container getUI() {
        if (current != null) return current.getUI();
        else return super.getUI();
    }

    public DesktopWindow getCurrent() {
        return current;
    }

    public void cleanUp() {
        mgr.cleanUp();
        super.cleanUp();
    }

    protected void viewerCreated(ProtocolViewer viewer) {
    }

    /**
     * Rebinds menu items of the focused window whose action string starts with ACTIVE to the
     * same-named action in its context. Text and accelerator are saved first and restored after
     * setAction, which resets them from the action. Any failure, such as no "Menu" toolbar, is
     * only logged at debug level.
     */
    public void setAppFocus(DesktopWindow dw) {
        super.setAppFocus(dw);

        try {
            ApplicationContext ac = dw.getApplicationContext();
            JMenuBar menuBar = ((AxxMenuBar) dw.getToolbarContainer().getToolbar("Menu")).getMenuBar();
            int num = menuBar.getMenuCount();
            CommandAction ca;

            for (int m=0; m < num; m++) {
                java.awt.Component[] comps = menuBar.getMenu(m).getMenuComponents();

                for (int i=0; i < comps.length; i++) {
                    if (comps[i] instanceof AxxMenuItem) {
                        AxxMenuItem item = (AxxMenuItem) comps[i];
                        String text = item.getText();
                        KeyStroke accellerator = item.getAccelerator();
                        if ((ca = item.getCommandAction()) != null) {
                            String cmd = ca.getActionString();
                            if (cmd.startsWith(ACTIVE)) {
                                cmd = cmd.substring(ACTIVE.length());
                                AxxAction real = ac.getAction(cmd);
                                if (real != null) {
                                    item.setAction(real);
                                    item.setText(text);
                                    item.setAccelerator(accellerator);
                                    real.setDescription(ca.getDescription());
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            Logger.getLogger().debug("Unable to resolve %active% in menu item action string");
        }
    }

    public Env getParams(Env env) {
        return null;
    }

    public void setFocusToContainer() {
        content.requestFocus();
    }

    /**
     * Saves the chosen view as the MOID's preference before opening it, so later opens of that
     * object use it. switchView brackets handleAddress, and focus is posted after the current
     * event completes.
     */
    private ActionListener viewsMenuListener = new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		    Address address = ((AxxAddressRadioButtonMenuItem) e.getSource()).getAddress();
		    ViewConfigManager.getInstance().setPreferredView(moid, address);
		    ViewConfigManager.getInstance().save();
		    String adr = CommandManager.resolveContext(address.toString(), contextStore, CommandManager.ReturnMode.BLANK);
		    Address from = address;
		    address = new Address(adr);
		    address.setResolvedFromAddress(from);
		    switchView = true;
		    address.setSource(Viewer.this);
		    handleAddress(address);
		    switchView = false;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					postAppFocus();
				}
			});
	    }
    };

    public void openLink(Address address) {
        handleAddress(address);
    }

    public void openLinkInNewWindow(Address address) {
        try {
            // The address goes to the browser as it is, as its one parameter. Failures are shown in
            // a dialog, not thrown.
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("address", address.toString());
            CommandManager.getInstance().execute(new CommandID("Browser.Run"), params);
        } catch (Exception e) {
            appContext.showExceptionDialog("Unable to launch a new window for the link", e);
        }
    }
}
