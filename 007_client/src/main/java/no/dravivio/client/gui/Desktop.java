/*
 * Builds and runs the top-level desktop window that hosts every application window, and routes
 * focus, menus, toolbars and saved layout among them. initUI must run first: it registers the
 * singleton and context entries, reads the desktop configuration named by the system name, and
 * assembles the menu bar, toolbar, status bar and root split pane. It then schedules the initial
 * focus and installs a key-handling focus manager. setAppFocus is the hub: each focus change swaps
 * in the focused window's Help menu and rebinds menu items and toolbar buttons to that window's
 * application context. Focus can come from the delayed timer, from Ctrl+Tab cycling over appOrder,
 * or from a direct call. getConfig and setConfig save and restore hidden windows, per-application
 * settings and split divider positions as nested Env trees, and cleanUp reverses initUI.
 */
package no.dravivio.client.gui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.FocusManager;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.Timer;

import no.dravivio.client.appl.viewer.Viewer;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxToggleAction;
import no.dravivio.client.gui.action.CommandAction;
import no.dravivio.client.gui.action.CommandManager;
import no.dravivio.client.gui.configuration.ConfigUtils;
import no.dravivio.client.gui.configuration.builderplugins.DesktopWindowBuilder;
import no.dravivio.client.gui.toolbar.ToggleToolbarButton;
import no.dravivio.client.util.UserMgtUtil;
import no.dravivio.common.ContextStore;
import no.dravivio.common.Env;
import no.dravivio.common.IContextProvider;
import no.dravivio.common.OpThread;
import no.dravivio.common.ResourceRepository;
import no.dravivio.common.lang.TranslationManager;
import no.dravivio.common.resource.ImageResource;
import no.dravivio.common.resource.ResourceService;

/**
 * Desktop is the top level window that contains all other application windows.
 *
 */
public class Desktop extends DesktopWindow implements IContextProvider {

    /**
     * Singleton reference set by initUI and cleared by cleanUp, so getInstance returns null before
     * initialization and after disposal.
     */
    static Desktop instance;
    /**
     * Whichever application currently has the primary focus.
     */
    DesktopWindow appFocus;
    /**
     * Cycling order used by nextAppFocus, prevAppFocus and getApplication; it is exposed to
     * callers through getAppOrder.
     */
    private ArrayList appOrder = new ArrayList();
    private String desktopId;

    /**
     * Base path for the desktop file, per-window default configs and the equipment GUI file; the
     * file names are appended directly, so it is expected to end with a separator.
     */
    private String configRoot = ClientUtil.configRoot;
    /**
     * Suffix appended to window ids when looking up per-window default configuration.
     */
    private static String configExt = ".xml";
    private SplitPane rootSplit;

    private AxxMenuBar menuBar;
    /**
     * Set at the start of cleanUp so code running during disposal can ask isDisposing and see
     * true.
     */
    private boolean disposing = false;
    /**
     * Focus manager that was current before initUI installed DesktopFocusManager; cleanUp puts it
     * back.
     */
    private FocusManager oldFocusManager;

    /**
     * Shared context that receives the ENV and DESKTOP entries in initUI; it is nulled in cleanUp.
     */
    private ContextStore context = ApplicationManager.getInstance().getContext();
    /**
     * Background worker started at the end of initUI, published in appContext under "thread" and
     * registered for cleanup.
     */
    private OpThread opThread = new OpThread("Desktop",10);

    public static Desktop getInstance() {
        return instance;
    }

    public void initUI() {
        // Registered first so code reached from the steps below can already find the desktop
        // through getInstance.
        instance = this;
        context.addContext("ENV", Env.getInstance());
        context.addContext("DESKTOP", this);

        // The desktop id is based on the system name
        desktopId = Env.getInstance().getString("SYSTEM.NAME");
        // desktopId must be set before this point because the icon path, the desktop XML and the
        // settings lookup below are all built from it.
        setSize(800, 600);

        // Caption icon for the desktop, if one exists
        ImageIcon captionIcon = ResourceService.getInstance().getImage("apps/" + desktopId + ".gif");
        // The resource service answers with the ImageResource.NONE sentinel instead of null when
        // no icon file matches, so the comparison is by identity.
        if (captionIcon != ImageResource.NONE) {
            setCaptionIcon(captionIcon);
        }

        // Parses "<configRoot><desktopId>.desktop.xml" with the desktop window builder before the
        // RepositoryObject lookups that follow.
        ConfigurationReader cr = new ConfigurationReader(new DesktopWindowBuilder());
        cr.parse(configRoot + desktopId + ".desktop.xml");

        /* Load top level items from application integration file */
        ResourceService rsv = ResourceService.getInstance();
        // The desktop settings supply the id of the window to focus first and the untranslated
        // title key.
        Env desktopSettings = (Env) rsv.getResource("RepositoryObject", desktopId);

        TranslationManager trsmgt = TranslationManager.getInstance();

        String focusApp = desktopSettings.getString("focused");

        /* Resolve the desktop title */
        String title = trsmgt.getString(desktopSettings.getString("title"));
        // The translated title is resolved twice: first against the application manager's context,
        // then against the global Env, so the manager's values are filled in before the Env's.
        title = CommandManager.resolveContext(title, ApplicationManager.getInstance(), false);
        title = CommandManager.resolveContext(title, Env.getInstance(), true);

        setTitle(title);

        // The standard menu bar is also kept in menuBar, because setAppFocus and
        // updateFeatureDependentMenus walk its menus later.
        addToolbar(menuBar = (AxxMenuBar) rsv.getResource("RepositoryObject",
                "standardmenubar"));
        // Keep an instance of the Help menu
        JMenu help = ((AxxMenuBar)getToolbarContainer().getToolbar("Menu")).getMenu("Help");
        // The desktop's own Help menu is stored so it can take part in the Help menu swap done in
        // setAppFocus.
        setHelpMenu(help);
        addToolbar((Toolbar) rsv.getResource("RepositoryObject",
                "standardtoolbar"));

        Statusbar sb = (Statusbar) rsv.getResource("RepositoryObject",
                "standardstatusbar");

        String eqType = Env.getInstance().getString("EQUIPMENT.TYPE");

        /* Load status specific information */
        if (eqType != null) {
            // For equipment type "X" the file read is "<configRoot>X.gui.xml"; nothing is added to
            // the status bar when the file or its "gui.status" section is missing.
            String filename = ClientUtil.configRoot + eqType + ".gui.xml";
            File guiFile = new File(filename);
            ResourceRepository rr = ResourceRepository.getInstance();
            if (rr.exists(guiFile)) {
                Env guiStatus = new Env(filename, false);
                if (guiStatus != null) {
                    Env sconfig = guiStatus.getEnv("gui.status");

                    if (sconfig != null) {
                        StatusPanel statusPanel = new StatusPanel("DeviceStatus");
                        statusPanel.setConfig(sconfig);
                        sb.add("DeviceStatus", statusPanel);
                        // The status panel is registered for cleanup so it is released together
                        // with the desktop.
                        addCleanUp(statusPanel);
                    }
                }
            }
        }

        // The resize grip is added after any device status panel and before the status bar is
        // installed.
        sb.add("RESIZE", new ResizeArea(this), 100);
        addStatusbar(sb);

        rootSplit = (SplitPane) rsv.getResource("RepositoryObject",
                "verticalsplit");

        // The vertical split from the repository becomes the root content; getConfig and setConfig
        // store and restore its dividers.
        setContentPane(rootSplit);

        ApplicationManager am = ApplicationManager.getInstance();
        final DesktopWindow dw = am.getApplication(focusApp);
        if (dw != null) {
            // Focus is applied one second later by a single-shot Swing timer, which fires on the
            // event dispatch thread, so the windows are laid out before the first setAppFocus. No
            // timer is started when the configured window id is unknown.
            javax.swing.Timer t = new javax.swing.Timer(1000,
                    new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            setAppFocus(dw, null);
                        }
                    });
            t.setRepeats(false);
            t.start();
        }

        // The View menu is built here, after all applications are known to the manager, because it
        // gets one entry per titled window.
        initMenuBar();

        /* Install the desktop specific focus manager */
        oldFocusManager = FocusManager.getCurrentManager();
        // DesktopFocusManager is constructed before it is installed, so its mgr field holds the
        // previous manager, and unhandled keys are passed on to that manager.
        FocusManager.setCurrentManager(new DesktopFocusManager());

        opThread.start();
        appContext.add("thread", opThread);
        addCleanUp(opThread);
    }
    //------------------------------------------------------------------------
    // Menu bars named with an application prefix are merged into the main menu
    public void addToolbar(Toolbar toolbar, ToolbarConstraints c) {
        if (toolbar instanceof AxxMenuBar) {
            String name = toolbar.getName();
            int idx = name.indexOf(".");
            if (idx != -1) {
                String appId = name.substring(0, idx);
                name = name.substring(idx + 1);
                AxxMenuBar toMenu = (AxxMenuBar) getToolbarContainer().
                                    getToolbar("Menu");
                if (toMenu != null) {
                    MenuMerger.getInstance().mergeMenu((AxxMenuBar) toolbar, appId);
                }
                return;
            }
        }
        super.addToolbar(toolbar, c);
    }


    //------------------------------------------------------------------------
    private void initMenuBar() {
        // The name "Desktop.Menu" contains a dot, so addToolbar at the end merges this bar into
        // the main menu under appId "Desktop" instead of adding a new toolbar.
        AxxMenuBar mBar = new AxxMenuBar("Desktop.Menu", "Desktop.Menu");

        AxxMenu viewMenu = new AxxMenu("View");
        viewMenu.setName("VIEW");

        viewMenu = getViewMenu(viewMenu);

        viewMenu.addSeparator();

        ApplicationManager am = ApplicationManager.getInstance();
        Map apps = am.getApplications();
        Iterator i = apps.values().iterator();
        DesktopWindow dw;
        JCheckBoxMenuItem cbm;
        ClosePane cp;
        VisibilityButtonModel bm;
        // Each titled window gets a checked item whose model is a VisibilityButtonModel on the
        // window's ClosePane. Titled windows must therefore use a ClosePane UI, or the cast fails.
        while (i.hasNext()) {
            dw = (DesktopWindow) i.next();
            if (dw.isTitled()) {
                cbm = new JCheckBoxMenuItem(dw.getTitle(), true);
                cp = (ClosePane) dw.getUI();
                cp.setName(dw.getTitle());
                bm = new VisibilityButtonModel(cp);
                // The model also listens to the pane's actions, so closing or showing the pane
                // from the window keeps the checkbox in step.
                cp.addActionListener(bm);
                cbm.setModel(bm);
                viewMenu.add(cbm);
            }
        }

        mBar.add(viewMenu);
        addToolbar(mBar);
    }

    //------------------------------------------------------------------------

    public void setAppFocus(DesktopWindow dw) {
        setAppFocus(dw, null);
    }

    /**
     * Sets the currently active application
     *
     * @param dw
     * @param gotFocus
     */
    public void setAppFocus(DesktopWindow dw, Component gotFocus) {
        // The highlight switch and the ENV "ACTIVE" update only happen on a real change. The menu
        // and toolbar rebinding below runs on every call, even when the same window is focused
        // again.
        if (dw != appFocus) {
            if (appFocus != null) {
                if (appFocus.getUI() instanceof ClosePane) {
                    ((ClosePane) appFocus.getUI()).setFocus(false);
                }
            }
            appFocus = dw;
            // The global ACTIVE value is set to the new window's id; getContext answers ACTIVE
            // from appFocus directly.
            Env.getInstance().set("ACTIVE", dw.getId());
            if (dw.getUI() instanceof ClosePane) {
                ((ClosePane) dw.getUI()).setFocus(true);
            }
            dw.requestFocus(gotFocus);
        }

        //Iterate over the menubar to update its actions
        ApplicationContext current = dw.appContext;
        // Only the direct components of each top-level menu are visited; items inside nested
        // submenus are not rebound.
        int menus = menuBar.getMenuBar().getMenuCount();

        for (int m = 0; m < menus; m++) {
            JMenu currentMenu = menuBar.getMenuBar().getMenu(m);
            // The menu named "Help" is replaced at the same index by the focused window's Help
            // menu, so the menu count read above stays valid through the loop.
            if (currentMenu.getName().equals("Help")) {
                JMenu helpMenu = dw.getHelpMenu();
                menuBar.getMenuBar().remove(currentMenu);
                menuBar.getMenuBar().add(helpMenu, m);
                menuBar.getMenuBar().repaint();
            } else {
                Component[] comps = currentMenu.getMenuComponents();

                for (int i = 0; i < comps.length; i++) {
                    if (comps[i] instanceof AxxMenuItem) {
                        AxxMenuItem it = (AxxMenuItem) comps[i];
                        CommandAction ca = null;

                        if ((ca = it.getCommandAction()) != null) {
                            AxxAction real = (AxxAction) CommandManager.
                                             getInstance().
                                             getCommand(ca.getActionString());
                            // The menu item keeps its placeholder CommandAction unless the
                            // resolved action exists, is not "Run", belongs to the focused context
                            // and the action string starts with "%". Only then is the real action
                            // bound, with its icon removed.
                            if ((real == null) ||
                                real.getId().equals("Run") ||
                                (real.getApplicationContext() != current) ||
                                (!ca.getActionString().startsWith("%"))) {
                                it.setAction(ca);
                            } else {
                                it.setAction(real);
                                it.setIcon(null);
                            }
                        } else if (it.getAction() instanceof AxxAction) {
                            AxxAction action = (AxxAction) it.getAction();
                            ApplicationContext actionContext = action.
                                    getApplicationContext();
                            // Items already bound to a real action are switched to the focused
                            // context's action with the same id when the two contexts are of the
                            // same class.
                            if (current.getClass() == actionContext.getClass()) {
                                it.setAction(current.getAction(action.getId()));
                            }
                        }
                    }
                }
            }
        }

        //Iterate over the toolbars to update their actions
        int toolbarcomps = getToolbarContainer().getComponentCount();
        for (int t = 0; t < toolbarcomps; t++) {
            Component c = getToolbarContainer().getComponent(t);
            if (c instanceof Toolbar) {
                Toolbar tb = (Toolbar) c;
                int tbcomps = tb.getComponentCount();
                for (int x = 0; x < tbcomps; x++) {
                    if (tb.getComponent(x) instanceof ToggleToolbarButton) {
                        ToggleToolbarButton ab = (ToggleToolbarButton) tb.
                                               getComponent(x);
                        CommandAction ca = null;

                        if ((ca = ab.getCommandAction()) != null) {
                            AxxToggleAction real = (AxxToggleAction)
                                    CommandManager.getInstance().getCommand(ca.
                                    getActionString());
                            // Toggle buttons with no usable action in the focused context are
                            // deselected and disabled, instead of falling back to the placeholder
                            // as menu items do.
                            if ((real == null) ||
                                real.getId().equals("Run") ||
                                (real.getApplicationContext() != current)) {
                                ab.setSelected(false);
                                ab.setEnabled(false);
                            } else {
                                // A bound toggle button copies its selected and enabled state from
                                // the real action, so it shows the focused application's state.
                                ab.setAction(real);
                                ab.setSelected(real.
                                               getToggleState());
                                ab.setEnabled(real.isEnabled());
                            }
                        }
                    } else if (tb.getComponent(x) instanceof IToolbarComponent) {
                        IToolbarComponent ab = (IToolbarComponent) tb.
                                               getComponent(x);
                        CommandAction ca = null;

                        if ((ca = ab.getCommandAction()) != null) {
                            AxxAction real = (AxxAction) CommandManager.
                                             getInstance().
                                             getCommand(ca.getActionString());
                            // Other toolbar components fall back to their placeholder
                            // CommandAction when the resolved action is missing or belongs to
                            // another context; unlike menu items, the "Run" id and the "%" prefix
                            // are not checked.
                            if ((real == null) ||
                                (real.getApplicationContext() != current)) {
                                ab.setAction(ca);
                            } else {
                                ab.setAction(real);
                            }
                        }
                    }
                }
            }
        }
    }

    public DesktopWindow getAppFocus() {
        return appFocus;
    }

    /**
     * Moves the selected window forwards.
     */
    public void nextAppFocus() {
        DesktopWindow dw = getAppFocus();
        if (dw != null) {
            // The search wraps: with three windows and the focused one at index 2, the next index
            // is 0. Invisible windows are skipped, and a focused window missing from appOrder
            // gives index -1, so the search starts at index 0.
            int i = appOrder.indexOf(dw);
            do {
                if (i == (appOrder.size() - 1)) {
                    i = 0;
                } else {
                    i++;
                }
                dw = (DesktopWindow) appOrder.get(i);
            } while (!dw.isVisible());

            setAppFocus(dw, null);
        }
    }

    /**
     * Moves the selected window backwards.
     */
    public void prevAppFocus() {
        DesktopWindow dw = getAppFocus();
        if (dw != null) {
            // Mirror of nextAppFocus: from index 0 it wraps to the last index, skipping invisible
            // windows.
            int i = appOrder.indexOf(dw);
            do {
                if (i == 0) {
                    i = appOrder.size() - 1;
                } else {
                    i--;
                }
                dw = (DesktopWindow) appOrder.get(i);
            } while (!dw.isVisible());

            setAppFocus(dw, null);
        }
    }

    public Env getConfig() {
        // Builds a tree with "view.hidden", "view.splits" and "applications.<id>" entries;
        // setConfig reads the same keys back.
        Env config = new Env();
        Env view = new Env();
        config.set("view", view);

        String hidden = "";

        Env applications = new Env();

        ApplicationManager am = ApplicationManager.getInstance();
        Map apps = am.getApplications();
        Iterator i = apps.values().iterator();
        DesktopWindow dw;
        Env appConfig;
        while (i.hasNext()) {
            dw = (DesktopWindow) i.next();
            // The desktop itself is listed among the applications and is skipped, so it neither
            // appears in the hidden list nor stores its own settings recursively.
            if (!(dw instanceof Desktop)) {
                //process local client-specific data
                if (dw.isTitled()) {
                    // Hidden titled windows are joined with commas; for example, hidden windows
                    // "a" and "b" give "a,b".
                    if (!dw.isVisible()) {
                        if (hidden.length() > 0) {
                            hidden += ",";
                        }
                        hidden += dw.getId();
                    }
                }

                /*
                 * Process settings
                 */
                appConfig = dw.getConfig();
                // Windows whose getConfig returns null are left out of "applications".
                if (appConfig != null) {
                    log.debug("Storing config for: " + dw.getId());
                    applications.set(dw.getId(), appConfig);
                }
            }
        }
        view.set("hidden", hidden);

        if (rootSplit != null) {
            Env splits = new Env();
            storeSplit(splits, rootSplit);
            view.set("splits", splits);
        }

        config.set("applications", applications);

        return config;

    }

    public void storeSplit(Env data, SplitPane split) {
        // Stores {pos, left, right} recursively: "left" and "right" are present only where that
        // side is itself a SplitPane, so the stored tree has the same nesting as the split layout.
        int pos = split.getDividerLocation();
        data.set("pos", new Integer(pos));

        Component left = split.getLeftComponent();
        if (left instanceof SplitPane) {
            Env newData = new Env();
            storeSplit(newData, (SplitPane) left);
            data.set("left", newData);
        }

        Component right = split.getRightComponent();
        if (right instanceof SplitPane) {
            Env newData = new Env();
            storeSplit(newData, (SplitPane) right);
            data.set("right", newData);
        }
    }

    public void setConfig(Env config) {
        // The hidelocation flag is read before any window is configured.
        hideLocationBar = config.getBoolean("hidelocation");

        String hidden = config.getString("view.hidden");
        if (hidden != null) {
            // Ids in the comma list that match no known application are ignored.
            StringTokenizer st = new StringTokenizer(hidden, ",");
            while (st.hasMoreTokens()) {
                String id = st.nextToken();

                ApplicationManager am = ApplicationManager.getInstance();
                Map apps = am.getApplications();
                DesktopWindow dw = (DesktopWindow) apps.get(id);
                if (dw != null) {
                    dw.setVisible(false);
                }
            }
        }

        Env applications = config.getEnv("applications");
        Env appConfig;
        ApplicationManager am = ApplicationManager.getInstance();
        Map appMap = am.getApplications();
        // The loop iterates over a copy of the application map, so changes the manager makes to
        // its map while a window's setConfig runs do not disturb the iteration.
        Map apps = new HashMap(appMap);
        Iterator i = apps.values().iterator();
        DesktopWindow dw;
        Env defConfig;
        while (i.hasNext()) {
            dw = (DesktopWindow) i.next();
            if (!(dw instanceof Desktop)) {
                appConfig = null;
                if (applications != null) {
                    appConfig = applications.getEnv(dw.getId());
                }

                if (appConfig == null) {
                    appConfig = new Env();
                }

                // Defaults come from the user's stored "<id>.xml" first; only if that yields
                // nothing is "<configRoot><desktopId>/<id>.xml" loaded from a local or default
                // copy. The "<id>" subtree of the result is then passed to appConfig.copy.
                defConfig = new Env();
                UserMgtUtil.getInstance().getUserConfig(dw.getId() + configExt,
                        defConfig);

                //Ensure we have data
                if (defConfig.size() == 0) {
                    defConfig.loadLocalOrDefault(configRoot + desktopId + "/" +
                                                 dw.getId() + configExt);
                }

                defConfig = defConfig.getEnv(dw.getId());
                appConfig.copy(defConfig);

                if (appConfig != null) {
                    // A window whose setConfig throws is logged, and the loop goes on with the
                    // remaining windows.
                    try {
                        dw.setConfig(appConfig);
                    } catch (Exception ex) {
                        log.error("Setting config for '" + dw.getId() +
                                  "' failed!", ex);
                    }
                }
            }
        }

        // Split positions are restored after all windows are configured and only when both stored
        // data and a root split exist.
        Env splitData = config.getEnv("view.splits");
        if ((splitData != null) && (rootSplit != null)) {
            updateSplit(splitData, rootSplit);
        }

        ToolbarContainer tc = getToolbarContainer();
        if (tc != null) {
            tc.cleanUpToolbars();
        }

        // The merge clean-up runs last so it sees every menu added during configuration.
        MenuMerger.getInstance().removeMergePoints();
        MenuMerger.getInstance().removeDoubleSeparators(menuBar);
    }

    /**
     *  Feature specific menu item handling
     */
    public void updateFeatureDependentMenus() {
        int menus = menuBar.getMenuBar().getMenuCount();

        // Like setAppFocus, this only reaches the direct items of each top-level menu; each
        // AxxMenuItem's action is cast to AxxAction and passed to ConfigUtils.processFeature.
        for (int m = 0; m < menus; m++) {
            JMenu currentMenu = menuBar.getMenuBar().getMenu(m);
            Component[] comps = currentMenu.getMenuComponents();

            for (int i = 0; i < comps.length; i++) {
                if (comps[i] instanceof AxxMenuItem) {
                    AxxMenuItem it = (AxxMenuItem) comps[i];
                    AxxAction a = (AxxAction) it.getAction();
                    ConfigUtils.processFeature(a);
                }
            }
        }
    }

    /**
     * Restores the divider locations recursively from the stored data.
     *
     * @param data
     * @param split
     */
    public void updateSplit(Env data, SplitPane split) {
        // Walks the same {pos, left, right} tree that storeSplit writes. A missing "left" or
        // "right" subtree leaves that inner split's divider where it is.
        int pos = data.getInt("pos");
        split.setDividerLocation(pos);

        Component left = split.getLeftComponent();
        if (left instanceof SplitPane) {
            Env lData = data.getEnv("left");
            if (lData != null) {
                updateSplit(lData, (SplitPane) left);
            }
        }

        Component right = split.getRightComponent();
        if (right instanceof SplitPane) {
            Env rData = data.getEnv("right");
            if (rData != null) {
                updateSplit(rData, (SplitPane) right);
            }
        }
    }

    public String getContext(String id) {
        String result = super.getContext(id);
        // While a window is focused, ACTIVE is answered with its id and the superclass value is
        // overridden.
        if (id.equals("ACTIVE")) {
            if (appFocus != null)
                result = appFocus.getId();
            }
        return result;
    }

    public boolean isDisposing() {
        return disposing;
    }

    public void cleanUp() {
        // Set before anything is torn down, so windows disposed by super.cleanUp and disposeAll
        // can see through isDisposing that the whole desktop is going away.
        disposing = true;

        super.cleanUp();

        ApplicationManager am = ApplicationManager.getInstance();
        am.disposeAll();

        // Restores the focus manager saved in initUI, so Ctrl+Tab and Ctrl+Enter handling stops
        // with the desktop.
        FocusManager.setCurrentManager(oldFocusManager);
        context = null;
        instance = null;
        opThread = null;
    }

    /**
     * Buffer for building up commands for the command mode
     */
    String cmd = "";

    /**
    * Run the command dialog to enter a command
    */
    public void commandMode() {
        // A fresh dialog is created and initialized on each call.
        CommandDialog cd = new CommandDialog();
        cd.initUI();
        cd.run("dialog");
        return;
    }

    public static void main(String[] args) {
        // The desktop is only started through the Client class; running this class directly just
        // prints that hint.
        System.out.println("Please run Client class with -desktop parameter!");
    }

    /**
     * Intercepts three key combinations for window cycling and command mode, and hands every other
     * key event and focus traversal request to the manager stored in mgr.
     */
    class DesktopFocusManager extends FocusManager {

        FocusManager mgr = FocusManager.getCurrentManager();

        public DesktopFocusManager() {
        }

        public void processKeyEvent(Component focused, KeyEvent e) {
            int mod = InputEvent.CTRL_MASK;
            // For events with ID 402 and the Tab key, modifiers equal to CTRL_MASK plus one move
            // focus backwards; exactly CTRL_MASK moves forwards. Ctrl+Enter opens command mode.
            // Any other event goes to the previous manager.
            if ((e.getID() == 402) && (e.getKeyCode() == KeyEvent.VK_TAB) &&
                (e.getModifiers() == (mod + 1))) {
                prevAppFocus();
            } else if ((e.getID() == 402) && (e.getKeyCode() == KeyEvent.VK_TAB) &&
                       (e.getModifiers() == mod)) {
                nextAppFocus();
            } else if ((e.getID() == 402) && (e.getKeyCode() == KeyEvent.VK_ENTER) &&
                       (e.getModifiers() == InputEvent.CTRL_MASK)) {
                commandMode();
            } else {
                mgr.processKeyEvent(focused, e);
            }
        }

        public void focusPreviousComponent(Component aComponent) {
            mgr.focusPreviousComponent(aComponent);
        }

        public void focusNextComponent(Component aComponent) {
            mgr.focusNextComponent(aComponent);
        }
    }

    /**
     * The live list is returned, so changes by callers directly affect focus cycling and
     * getApplication.
     */
    public ArrayList getAppOrder() {
        return appOrder;
    }

    public void windowClosing() {
        // Notify all applications that the window is closing
        ApplicationManager am = ApplicationManager.getInstance();
        // Every application is told about the closing through the manager, when one exists.
        if (am != null) {
            am.windowClosingOnAll();
        }
    }

    public String getDesktopId() {
        return desktopId;
    }

    /**
     * Closes the application
     */
    public void shutdown() {
        // Closing goes through dispose.
        dispose();
    }

    /* Finds the first application matching the specified Viewer
     * @param cls Viewer class we are looking for
     * @return found application or null if not found
     */
    public DesktopWindow getApplication(Class<Viewer> cls) {
        // Compares exact classes in appOrder order, so a subclass of cls does not match and the
        // first exact match wins.
        for (int i = 0; i < appOrder.size(); i++) {
            if (appOrder.get(i).getClass() == cls) {
                return (DesktopWindow) appOrder.get(i);
            }
        }
        return null;
    }

}
