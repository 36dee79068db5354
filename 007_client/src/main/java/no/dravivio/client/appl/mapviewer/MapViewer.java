/*
 * Shows map documents through an AxxMap inside a scroll pane, moves between them by address and
 * history, and collects edited attribute values for writing back. Calls from open, refresh and
 * history moves end in handleAddress, which turns object identifiers into a default map address
 * and reopens only when the address differs from lastAddress. The scroll position and zoom for
 * each address are saved by storePrefs before leaving a map, then restored when the map fires
 * "file_read". Edits gathered by setAttribute are kept per MOID until save sends them or the next
 * navigation drops them, and hiding the page starts a timer that unsubscribes the map.
 */
package no.dravivio.client.appl.mapviewer;

import com.loox.jloox.LxComponent;
import com.loox.jloox.LxElement;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.Timer;
import javax.swing.filechooser.FileFilter;

import no.dravivio.bs.BSLookup;
import no.dravivio.bs.gvp.GVProviderMBean;
import no.dravivio.client.appl.mapviewer.cmd.AntiAliasingAction;
import no.dravivio.client.appl.mapviewer.cmd.OpenAction;
import no.dravivio.client.appl.viewer.Viewer;
import no.dravivio.client.gui.AxxPopupButton;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.DockedWrapper;
import no.dravivio.client.gui.ICustomUI;
import no.dravivio.client.gui.IFrame;
import no.dravivio.client.gui.IStatus;
import no.dravivio.client.gui.IZoomable;
import no.dravivio.client.gui.JFrameWrapper;
import no.dravivio.client.gui.MouseGestureListener;
import no.dravivio.client.gui.ToolbarConstraints;
import no.dravivio.client.gui.ZoomToolbar;
import no.dravivio.client.gui.addressing.Address;
import no.dravivio.client.gui.addressing.INavigational;
import no.dravivio.client.gui.file.filters.BasicFileFilter;
import no.dravivio.client.gui.map.AxxMap;
import no.dravivio.client.gui.map.MapGroup;
import no.dravivio.client.gui.map.MapModel;
import no.dravivio.client.gui.map.MapObject;
import no.dravivio.client.gui.map.MapText;
import no.dravivio.client.gui.map.MapView;
import no.dravivio.client.gui.map.layer.MapLayers;
import no.dravivio.client.gui.template.CommonWindow;
import no.dravivio.client.gui.template.IFileOperations;
import no.dravivio.client.gui.template.INavigationOperations;
import no.dravivio.client.gui.template.IRefreshOperations;
import no.dravivio.client.gui.template.cmd.SaveAction;
import no.dravivio.client.gui.template.cmd.StopAction;
import no.dravivio.client.gui.template.cmd.ZoomInAction;
import no.dravivio.client.gui.template.cmd.ZoomOutAction;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.Env;
import no.dravivio.common.History;
import no.dravivio.common.HistoryEvent;
import no.dravivio.common.IEnvParam;
import no.dravivio.common.IHistoryReceiver;
import no.dravivio.common.Logger;
import no.dravivio.common.Operation;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.mgt.MOID;

/**
 * This class serves as a viewer for maps.
 *
 * This class manages all user interactions on an opened
 * map (both admin and normal user).
 *
 * The map files are opened and managed by an instance of
 * AxxMap.
 *
 */
public class MapViewer extends CommonWindow
        implements IEnvParam, INavigational, INavigationOperations, IRefreshOperations, IFileOperations, ICustomUI {

    /**
     * Key under which initUI registers the AxxMap in the application context.
     */
    public static final String MAP = "Map";
    /**
     * Window title that initUI applies.
     */
    protected String TITLE = "Map Viewer";

    // UI components

    protected ZoomToolbar zoomBar;
    private AxxPopupButton layers;
    private AxxMap map;
    protected JScrollPane scrollPane;

    /**
     * Address currently loaded into the map; handleAddress skips reopening when the new address
     * equals it, so home, refresh and the unsubscribe timer set it to null to force a reload.
     */
    protected Address lastAddress = null;

    /**
     * Address string to Prefs (horizontal scroll, vertical scroll, zoom), filled by storePrefs and
     * read when a file has been read.
     */
    protected HashMap zoomPrefs;
    /**
     * Pending write-back values: MOID to a map of attribute name to value.
     */
    private HashMap attributes = new HashMap();

    /**
     * Popup behind the layers button, rebuilt by buildLayerMenu after each open.
     */
    private JPopupMenu layerMenu = new JPopupMenu();

    /**
     * The maps opened, which Back and Forward move between while the viewer is the navigation of
     * its context (a window of its own; in a Viewer the Viewer's navigation is).
     */
    private History history = new History();

    /**
     * History callbacks reload the stored address through the two-argument handleAddress, so
     * moving back or forward never adds a history entry; every change of the current entry is
     * allowed.
     */
    private IHistoryReceiver historyReceiver = new IHistoryReceiver() {
        public void back(HistoryEvent event) {
            handleAddress((Address) event.getObject(), true);
        }

        public void forward(HistoryEvent event) {
            handleAddress((Address) event.getObject(), true);
        }

        public boolean currentWillChange(HistoryEvent event) {
            return true;
        }
    };

    /**
     * Pending unsubscribe timer from pageWillBecomeInvisible; handling a new address or cleanUp
     * stops it.
     */
    private Timer timer;

    public void initUI(String[] switches) {
        zoomPrefs = new HashMap();

        super.initUI(switches);

        // The map is built after super.initUI and takes the status bar to report on.
        map = new AxxMap(statusBar);
        map.addContext("application", this);

        // add main Viewer window to map context if it exists
        DesktopWindow parent = getDesktopParent();
        // Walk up the desktop parents to the nearest Viewer; if there is none, the map gets no
        // "viewer" context.
        while (parent != null && !(parent instanceof Viewer)) {
            parent = parent.getDesktopParent();
        }
        if (parent != null)
             map.addContext("viewer", parent);

        // add hot keys
        map.getView().addKeyListener(keyListener);
        // "name" updates the file name, "modelChanged" hides objects whose features are off, and
        // "file_read" restores view settings and records the address as recent.
        map.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                String name = e.getPropertyName();
                if (name.equals("name")) {
                    MapViewer.this.setFileName(e.getNewValue().toString());
                } else if (name.equals("modelChanged")) {
                    MapViewer.this.processFeatures((MapModel) e.getNewValue());
                } else if (name.equals("file_read")) {
                    // Looked up by address.toString(), the same key storePrefs uses with
                    // lastAddress; handleAddress sets both to the same address before opening, so
                    // a revisited map gets back its earlier view.
                    Prefs prefs =
                            (Prefs) MapViewer.this.zoomPrefs.get(MapViewer.this.address.toString());
                    if (prefs != null) {
                        MapViewer.this.zoomBar.zoom(prefs.zoom);
                        MapViewer.this.getView().zoom(prefs.zoom);
                        // Scroll values are set after zooming, since a scroll bar clamps its value
                        // to its current range.
                        MapViewer.this.scrollPane.getHorizontalScrollBar().setValue(prefs.x);
                        MapViewer.this.scrollPane.getVerticalScrollBar().setValue(prefs.y);
                    } else {
                        // With no saved view for this address, zoom level 3 is used.
                        MapViewer.this.zoomBar.zoom(3);
                        MapViewer.this.getView().zoom(3);
                    }
                    MapViewer.this.addRecent(MapViewer.this.address.toString());
                }
            }
        });

        setTitle(TITLE);
        setLocation(86, 82);
        setSize(706, 587);
        map.setSize(1, 1);

        appContext.add(MAP, map);

        setupFileHandling();

        setLayout(new BorderLayout());
        // storePrefs reads this scroll pane, so it has to exist before any address is handled.
        add(scrollPane = new JScrollPane(map.getView()), BorderLayout.CENTER);

        // global anti-aliasing can be turned on here
        map.getView().setAntialiasingActivated(true);
        // add action listener
        map.getView().addActionListener(actionListener);

        zoomBar = new ZoomToolbar(appContext, map.getView());
        appContext.setActive(IZoomable.class, zoomBar);
        addToolbar(zoomBar);

        getViewMenu(this.viewMenu);

        // Checked to match anti-aliasing being switched on above; placed at index 3, after the
        // separator at index 2.
        JCheckBoxMenuItem cbitem = new JCheckBoxMenuItem(appContext.getAction(AntiAliasingAction.class));
        cbitem.setSelected(true);
        this.viewMenu.add(new JSeparator(), 2);
        this.viewMenu.add(cbitem, 3);

        this.viewMenu.setVisible(true);

        addDragNDropSupport();

        appContext.add("nofile", "Untitled.map");
        appContext.add("path", "map://");

        addLayerButton();

        appContext.setFileFilters(new FileFilter[]{
                new BasicFileFilter("Map Documents", "map")});
        getView().setTooltipsEnabled(true);

        installMouseGestureHandler();

        IFrame frame = getFrame();

        // Toolbar positions are set only outside a docked frame, and any failure leaves the
        // default layout.
        if (!(frame instanceof DockedWrapper)) {
            try {
                toolbar.setConstraints(new ToolbarConstraints(2, 140));
                zoomBar.setConstraints(new ToolbarConstraints(3, 508));
            } catch (Throwable t) {
                // ignore
            }
        }
        // Stop stays disabled except while open is loading.
        appContext.setActionEnabled(StopAction.class, false);
    }

    protected void installMouseGestureHandler() {
        // Gestures go to whichever INavigationOperations the context has active, which need not be
        // this viewer.
        getView().addMouseListener(new MouseGestureListener() {
            public void back() {
                ((INavigationOperations) appContext.get(INavigationOperations.class)).back();
            }

            public void forward() {
                ((INavigationOperations) appContext.get(INavigationOperations.class)).forward();
            }
        });
    }

    protected void addDragNDropSupport() {
        new DragNDrop(this);
    }

    public void initUI() {
        // Default entry point using the map viewer's action set.
        initUI(MapViewerApplicationContext.ACTIONS);
    }

    public AxxMap getMap() {
        return map;
    }

    public MapView getView() {
        return map.getView();
    }

    public JScrollPane getScrollPane() {
        return scrollPane;
    }

    /**
     * One checkbox per layer, checked when that layer is visible; the menu is emptied first so
     * repeated opens don't stack items, and a map with no layers leaves it empty.
     */
    private void buildLayerMenu() {
        MapLayers layers = map.getLayers();
        int num = layers.getLayerCount();
        JCheckBoxMenuItem item = null;

        layerMenu.removeAll();

        for (int i = 0; i < num; i++) {
            item = new JCheckBoxMenuItem(layers.getLayerName(i), layers.isVisible(i));

            layerMenu.add(item);
            item.addActionListener(layerItemListener);

        }
    }

    /**
     * Finds the layer by comparing names with the item text and changes only the first match, so
     * among layers with the same name only the first is toggled.
     */
    private ActionListener layerItemListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            MapLayers layers = map.getLayers();
            int num = layers.getLayerCount();
            JCheckBoxMenuItem item = (JCheckBoxMenuItem) e.getSource();

            for (int i = 0; i < num; i++) {
                if (layers.getLayerName(i).equals(item.getText())) {
                    layers.setVisible(i, item.isSelected());
                    break;
                }
            }
        }
    };

    public boolean isEditable() {
        return map.isEditable();
    }

    public void home() {
        // Home map address comes from the "maps.default" environment value.
        String home = Env.getInstance().getString("maps.default");

        lastAddress = null; // force the page to be reloaded
        Address address = new Address(home);
        setAddress(address);
    }

    public void back() {
        history.back();
    }

    public void forward() {
        history.forward();
    }

    /**
     * Saves the current view first so the reload gets it back, reloads lastAddress or else
     * address, and clears lastAddress so handleAddress does not skip; the one-argument
     * handleAddress adds no history entry when the address is already current.
     */
    public void refresh() {
        storePrefs();
        Address tmp = lastAddress != null ? lastAddress : address;
        lastAddress = null; // force the page to be reloaded
        if (tmp != null) {
            handleAddress(tmp);
        }
    }

    /**
     * Accepts both local path and remote path
     */
    public void open(String location) {
        // Stop is enabled only while handleAddress runs.
        StopAction stop = (StopAction) appContext.getAction(StopAction.class);
        if (stop != null) {
            stop.setEnabled(true);
        }
        Address adr = new Address(location);
        if (adr.getProtocol() == null) {
            adr = new Address("file://" + location);
        }
        handleAddress(adr);
        if (stop != null) {
            stop.setEnabled(false);
        }
    }

    /**
     * Loads the address, then records it unless it equals the current history entry; the
     * comparison uses the returned address, which may have been rewritten from an object
     * identifier.
     */
    public Address handleAddress(Address address) {
        address = handleAddress(address, true);
        HistoryEvent current = history.getCurrent();
        if (current == null || !address.equals(current.getObject())) {
            history.add(new HistoryEvent(historyReceiver, address));
        }
        return address;
    }

    /**
     * subscribe is passed to map.open; history callbacks call this directly to load without
     * recording.
     */
    protected Address handleAddress(Address address, boolean subscribe) {
        // Cancels a pending unsubscribe so it cannot act on the map about to be opened.
        if (timer != null) {
            timer.stop();
            timer = null;
        }

        this.address = address;
        String loc = address.toString();
        String path = address.getPath();

        // Pending edits are dropped and Save disabled on every call, even when the address matches
        // lastAddress and nothing is reloaded.
        clearAttributes();

        // test if path is a MOID. if so use GVProvider to find the default map
        if (MOID.isMOID(path)) {
            MOID moid = MOID.createMOID(loc.substring(6));
            GVProviderMBean gvp = BSLookup.getGVPMBean();
            // Rewrites the address to "<default map id>?moid='<moid>'" using the map id the
            // GVProvider gives for that object.
            loc = gvp.getDefaultMapId(moid) + "?" + "moid" + "='" + moid.toString() + "'";
            this.address = address = new Address(loc);
        }

        // Reopens only for a new address; storePrefs runs first so the view of the map being left
        // is saved under the old lastAddress.
        if (address != null && !address.equals(lastAddress)) {
            storePrefs();

            lastAddress = address;
            try {
                setStatusText("Opening page " + loc + "...");

                setCursor(Cursor.WAIT_CURSOR);

                map.open(address, subscribe);
                // Final copy for the Operation below, which sets context help from the opened map
                // on the map's operation thread.
                final Address tmp = address;

                // context help is set on the map's operation thread
                map.getOpThread().addOp(new Operation() {
                    public Object execute() {
                        appContext.setContextSensitiveHelp(tmp, map.getHelp(), tmp.getMOID());
                        return null;
                    }
                });
                setStatusText(loc + " opened");
            } catch (Throwable t) {
                // On failure the error page is shown and the map is reset to an empty model, so
                // the layer menu below is built from that empty model.
                showErrorPage(loc, t);

                // reset to an empty model
                map.setModel(new MapModel(map));
            }

            buildLayerMenu();

            address.setSource(this);

            // Progress and cursor are reset whether opening succeeded or failed.
            setStatusProgress(100);

            setCursor(null);
        }
        return address;
    }

    public void setStatus(IStatus status) {
        super.setStatus(status);
        // The map reports to the same status as the window.
        map.setStatus(status);
    }

    /**
     * "address" wins over "moid"; with neither, the home map opens after 300 ms, and only in a
     * JFrameWrapper frame.
     */
    public void setParams(Env env) {
        String address = env.getString("address");
        String moidString = env.getString("moid");
        if (address != null) {
            setAddress(new Address(address));
        } else if (moidString != null) {
            try {
                MOID moid = MOID.createMOID(moidString);

                // substitute ',' with ';'
                moidString = moidString.replace(',', ';');
                GVProviderMBean gvp = BSLookup.getGVPMBean();
                String location = gvp.getDefaultMapId(moid) + "?"
                        + "moid" + "=" + moidString;
                open(location);
            } catch (Throwable t) {
                // Failures are logged with the identifier and shown to the user as a dialog.
                String msg = "Unable to open default map for selected object";
                Logger.getLogger().error(msg + " " + moidString, t);
                showErrorDialog(msg);
            }
        } else if (getFrame() instanceof JFrameWrapper) {
            // open the home page after a short delay
            Timer timer =
                    new Timer(300, new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            home();
                        }
                    });
            // Fires once.
            timer.setRepeats(false);
            timer.start();
        }
    }

    public Env getParams(Env env) {
        return null;
    }

    public void setAddress(Address address) {
        // close any busy tooltips
        map.getView().hideTooltip();

        super.setAddress(address);
    }

    protected void addLayerButton() {
        toolbar.addSeparator();

        // Toolbar button that pops up the layer menu; its label is a resource key.
        layers = new AxxPopupButton(MapViewerConstants.STR_LAYERS,
                ResourceService.getInstance().getImage("Layers.gif"), layerMenu);
        toolbar.add(layers);
    }

    public void setConfig(Env env) {
        // Only the recent-files menu is loaded; getConfig saves it and returns an empty Env.
        getRecentMenu().loadMenu();
    }

    public Env getConfig() {
        getRecentMenu().saveMenu();
        return new Env();
    }

    /**
     * Does nothing before any map is loaded; a later call for the same address replaces the
     * earlier Prefs.
     */
    private void storePrefs() {
        if (lastAddress != null) {
            int x = scrollPane.getHorizontalScrollBar().getValue();
            int y = scrollPane.getVerticalScrollBar().getValue();
            double z = map.getView().getZoomFactor();
            Prefs prefs = new Prefs(x, y, z);
            zoomPrefs.put(lastAddress.toString(), prefs);
        }
    }

    public void cleanUp() {
        // The unsubscribe timer is stopped before the map is cleaned up, so it cannot fire on a
        // cleaned-up map.
        if (timer != null) {
            timer.stop();
            timer = null;
        }
        map.cleanUp();

        super.cleanUp();
    }

    private void showErrorPage(String file, Throwable t) {
        // Opens the "maps.error" address labelled with the location that failed.
        String errorPage = Env.getInstance().getString("maps.error");

        // open the error page
        Address address = new Address(errorPage);
        Logger.getLogger().error("Unable to open file: " + file);

        // label the error page with the failed file
        address.setLabel(file);
        setAddress(address);
    }

    // act on File menu commands and file selection

    protected void setupFileHandling() {
        // The Open item is added only when the "prevent_map_dialog" feature is not enabled.
        boolean allowed = !MgtUtil.getInstance().isFeatureEnabled("prevent_map_dialog");

        if (allowed) {
            fileMenu.add(appContext.getAction(OpenAction.class), 0);
        }
        appContext.add("filename", "nofile");
    }

    // write-back support

    public void setAttribute(String id, MOID moid, String name, Object value) {
        // Enables Save and groups values by MOID; a repeated name for the same MOID replaces the
        // earlier value.
        appContext.setActionEnabled(SaveAction.class, true);

        Map attrs = (Map) attributes.get(moid);

        if (attrs == null) {
            attributes.put(moid, attrs = new HashMap());
        }

        attrs.put(name, value);

        // With a component id, the edited component is marked blue: text colour for MapText, paint
        // for MapGroup or any other LxElement.
        if (id != null) {
            Color edited = Color.blue;
            LxComponent comp = map.getComponent(id);

            if (comp instanceof MapText) {
                ((MapText) comp).setTextColor(edited);
            } else if (comp instanceof MapGroup) {
                ((MapGroup) comp).setPaint(edited);
            } else if (comp instanceof LxElement) {
                ((LxElement) comp).setPaint(edited);
            }
        }
    }

    public void save(String location) {
        // Sends each MOID's attributes through MgtUtil and clears only when all succeed; after a
        // failure the edits stay pending and Save stays enabled, so MOIDs already sent are sent
        // again on the next save.
        try {
            Iterator iter = attributes.keySet().iterator();
            while (iter.hasNext()) {
                MOID moid = (MOID) iter.next();
                Map attrs = (Map) attributes.get(moid);

                MgtUtil.getInstance().setAttributes(moid, attrs);
            }

            clearAttributes();
        } catch (Throwable t) {
            String msg = "Unable to save attributes";
            Logger.getLogger().error(msg, t);
            appContext.showErrorDialog(msg + ".\nSee the log for more details.");
        }
    }

    protected void clearAttributes() {
        // Also disables Save, since nothing is left to write.
        attributes.clear();
        appContext.setActionEnabled(SaveAction.class, false);
    }

    /**
     * Objects with a feature are hidden when it is off: checked against the element the object's
     * MOID maps to, else against the equipment MOID in craft mode, else globally; objects are
     * hidden here but never made visible.
     */
    protected void processFeatures(MapModel model) {
        Iterator iter = model.values().iterator();
        while (iter.hasNext()) {
            MapObject object = (MapObject) iter.next();
            String feature = object.getFeature();

            if (feature != null) {
                MOID moid = object.getMOID();
                if (moid != null) {
                    moid = MgtUtil.getInstance().getNe(moid);
                    if (!MgtUtil.getInstance().isFeatureEnabled(moid, feature)) {
                        object.getComponent().setVisible(false);
                    }
                } else if (MgtUtil.isCraft()) {
                    // use the equipment MOID
                    moid = (MOID) Env.getInstance().getObject("EQUIPMENT.MOID");
                    if (!MgtUtil.getInstance().isFeatureEnabled(moid, feature)) {
                        object.getComponent().setVisible(false);
                    }
                } else {
                    if (!MgtUtil.getInstance().isFeatureEnabled(feature)) {
                        object.getComponent().setVisible(false);
                    }
                }
            }
        }
    }

    public void pageWillBecomeInvisible() {
        // "maps.timeout" is in seconds, default 300, so 300000 ms; zero or less unsubscribes at
        // once. A timer already running is stopped so only one is pending.
        int delay = Env.getInstance().getInt("maps.timeout", 300);
        if (delay > 0) {
            if (timer != null) {
                timer.stop();
            }
            // delay is given in seconds
            timer = new Timer(delay * 1000, timerAction);
            timer.start();
        } else {
            timerAction.actionPerformed(null);
        }
    }

    /**
     * Unsubscribes the map and clears lastAddress so the next handleAddress reloads it; it stops
     * the timer, which otherwise repeats.
     */
    private ActionListener timerAction =
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    map.unsubscribe();
                    lastAddress = null;
                    if (timer != null) {
                        timer.stop();
                        timer = null;
                    }
                }
            };

    /**
     * A click's action command is taken as an address and sent to the desktop window holding the
     * view, which may enclose this viewer; clicks without a command are ignored.
     */
    private final ActionListener actionListener =
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    MapView view = (MapView) e.getSource();
                    AxxMap map = (AxxMap) view.getGraph();

                    String cmd = e.getActionCommand();
                    DesktopWindow app = DesktopWindow.getDesktopWindow(map.getView());

                    if (cmd != null) {
                        app.setAddress(new Address(cmd));
                    }
                }
            };

    /**
     * Plus keys zoom in and minus keys zoom out through the context's zoom actions.
     */
    private KeyListener keyListener =
            new KeyAdapter() {
                public void keyPressed(KeyEvent e) {
                    int key = e.getKeyCode();

                    if (key == KeyEvent.VK_ADD || key == KeyEvent.VK_PLUS) {
                        ((ZoomInAction)appContext.getAction(ZoomInAction.class)).execute(null);
                    } else if (key == KeyEvent.VK_MINUS || key == KeyEvent.VK_SUBTRACT) {
                        ((ZoomOutAction)appContext.getAction(ZoomOutAction.class)).execute(null);
                    }
                }
            };

}
