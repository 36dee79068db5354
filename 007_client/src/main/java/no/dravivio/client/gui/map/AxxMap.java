/*
 * Shows a map in a MapView and loads it from the map service, then keeps it updated with live
 * data. A load queues an Operation on opThread, which calls the service off the event thread and
 * applies graph changes inside SwingUtilities.invokeAndWait. open builds the main map. loadSubmap,
 * loadSubmapinThread and loadTemplate merge further maps into the current model and rename
 * clashing objects. Data reports arrive through coloringListener, wait in msgQueue and run on the
 * event thread, where subId and idMapper decide whether a report applies and which object it
 * targets. Mouse listeners turn pointer positions into hyperlinks, tooltips, popup menus and a
 * shared context object.
 */
package no.dravivio.client.gui.map;

import com.loox.jloox.LxAbstractGroup;
import com.loox.jloox.LxComponent;
import com.loox.jloox.LxContainer;
import com.loox.jloox.LxContainerAdapter;
import com.loox.jloox.LxContainerEvent;
import com.loox.jloox.LxContainerListener;
import com.loox.jloox.LxLayers;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

import no.dravivio.bs.BSLookup;
import no.dravivio.bs.dyndata.DataChangeReport;
import no.dravivio.bs.dyndata.DataSubscription;
import no.dravivio.bs.dyndata.DynamicDataListener;
import no.dravivio.bs.gvp.GVProviderMBean;
import no.dravivio.bs.gvp.LinkNode;
import no.dravivio.bs.gvp.LinkResponse;
import no.dravivio.bs.gvp.ReadResponse;
import no.dravivio.client.appl.mapviewer.MapSubscriptionManager;
import no.dravivio.client.gui.AxxMenuItem;
import no.dravivio.client.gui.DefaultContextStore;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.IStatus;
import no.dravivio.client.gui.action.AxxUndoManager;
import no.dravivio.client.gui.action.CommandAction;
import no.dravivio.client.gui.action.CommandManager;
import no.dravivio.client.gui.addressing.Address;
import no.dravivio.client.gui.map.layer.MapLayers;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.Env;
import no.dravivio.common.ICleanUp;
import no.dravivio.common.IContextProvider;
import no.dravivio.common.Logger;
import no.dravivio.common.OpThread;
import no.dravivio.common.Operation;
import no.dravivio.common.ResourceRepository;
import no.dravivio.mgt.MOID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AxxMap extends MapGraph implements ICleanUp {
    /**
     * Property name fired from mouseMoved with the resolved hyperlink text, or an empty string
     * when the pointer leaves all objects.
     */
    public static final String HYPERLINK = "hyperlink";
    public static final String TITLE = "Map";
    public static final String PROTOCOL = "map://";
    /**
     * Status text shown when a hyperlink still begins with '%' after context resolution.
     */
    public static final String UNRESOLVED_HYPERLINK = "Unresolved hyperlink";

    /**
     * Address parameter holding the MOID. open reads it with ';' turned back into ',', and the
     * default-map hyperlink writes it with ',' turned into ';'.
     */
    public static final String CONTEXT = "moid";
    public static final String MAP_SUBSCRIPTION_MANAGER = "MapSubscriptionManager";
    /**
     * Prefix used in both the error dialog and the log entry written by showErrorPage.
     */
    public final static String OPENERROR = "Unable to open file: ";
    public final static String UNABLE_TO_READ_LINKS = "Unable to read links";
    /**
     * Swing view that paints this graph. Its zoom factor converts between view pixels and model
     * coordinates throughout the class.
     */
    protected MapView view = new MapView();
    private IStatus status = null;
    private String mapId = "";
    /**
     * Scratch graph created on the first loadTemplate call and reused after that; cleanUp cleans
     * it as well. The submap loaders use their own local MapGraph of the same name instead.
     */
    private AxxMap tmpGraph;
    private MapLayers layers = new MapLayers(this);
    /**
     * Listeners for map-object property changes, kept apart from the component's own property
     * change listeners.
     */
    private EventListenerList listenerList = new EventListenerList();
    /**
     * True from the start of an open operation until the model is built, or until the load fails.
     */
    private boolean isReading = false;
    /**
     * Context provider passed to popup-menu command actions and to hyperlink resolution. The
     * constructor registers mapContext in it under "selected".
     */
    protected DefaultContextStore contextStore = new DefaultContextStore();
    /**
     * Holds the object currently under the pointer or under a popup menu.
     */
    protected MapContext mapContext = new MapContext();
    /**
     * Runs the queued load and link-reading operations in order. It is started in the constructor
     * and ended in cleanUp.
     */
    private OpThread opThread = new OpThread(TITLE, 99);
    private String help;
    /**
     * Number taken from the main map's subscription id. handleEvent drops reports with a lower
     * number. The value -1, set by unsubscribe, drops every report and stops loadSubmapinThread
     * from subscribing.
     */
    private int subId = 0;
    /**
     * Zoomed size from the last setSize call. A width of 0 makes getSize ask the view for its
     * computed size instead.
     */
    private int width = 0, height = 0;
    private boolean showCoordinates = true;
    private MapStyle style = new MapStyle();
    /**
     * Template reader, created by loadTemplate the first time it is needed.
     */
    private MapTemplateCache cache = null;
    protected Address lastAddress = null;
    /**
     * Subscription manager, created on the first subscribe call. unsubscribe and loadSubmap check
     * it for null, but loadSubmapinThread uses it directly.
     */
    private MapSubscriptionManager mgr;
    
    public AxxMap() {
        this(null);
    }

    /**
     * Binds the view to this graph and registers the mouse and container listeners. It then sets a
     * 300x200 size, which is scaled by the current zoom, registers the "selected" context and
     * starts the operation thread. status may be null because every status helper checks for it.
     */
    public AxxMap(IStatus status) {
        view.setGraph(this);
        this.status = status;
        view.addMouseMotionListener(motionListener);
        view.addMouseListener(mouseListener);
        setSize(300, 200);
        addContainerListener(containerListener);
        contextStore.addContext("selected", mapContext);
        opThread.start();
    }

    /**
     * Unsubscribes first so no further reports are applied. opThread is then ended and set to
     * null, so a second cleanUp does not end it twice.
     */
    public void cleanUp() {
        unsubscribe();
        if (opThread != null) {
            opThread.endThread();
            opThread = null;
        }
        if (tmpGraph != null) {
            tmpGraph.cleanUp();
        }
    }
    
    /**
     * Detaches the two mouse listeners the constructor attached to the view.
     */
    public void removeListeners() {
        view.removeMouseMotionListener(motionListener);
        view.removeMouseListener(mouseListener);        
    }
    public MapView getView() {
        return view;
    }

    public void setEditable(boolean editable) {
        style.getStyle(this);
        // Leaving edit mode clears the selection before the graph and the view switch mode.
        if (!editable) {
            unselectAll();
        }
        super.setEditable(editable);
        view.setEditable(editable);
    }

    /**
     * The status helpers do nothing while no status sink is set.
     */
    private void setStatusText(String text) {
        if (status != null) {
            status.setStatusText(text);
        }
    }

    private void setStatusText(String text, int mode) {
        if (status != null) {
            status.setStatusText(text, mode);
        }
    }

    private void setStatusProgress(int value) {
        if (status != null) {
            status.setStatusProgress(value);
        }
    }

    public void clear() {
        removeAll();
        getLayers().reset();
    }

    public String getMapId() {
        return mapId;
    }

    /**
     * Divides the pixel position by the zoom, then truncates it to two decimals through an int
     * cast. For example, x=100 at zoom 3 gives 33.333, then 3333 after scaling, then 33.33.
     */
    private void showCoordinates(MouseEvent e) {
        double zoom = view.getZoomFactor();
        setStatusText("(" + ((int) ((e.getX() / zoom) * 100) / 100.0d) + ", " + ((int) ((e.getY() / zoom) * 100) / 100d) + ")");
    }

    /**
     * Scales the model size by the zoom and stores it in the width and height fields; for example,
     * 300x200 at zoom 1.5 gives 450x300. In edit mode the unzoomed size is recorded, and the view
     * and its parent are fixed to the zoomed size. The view must therefore already have a parent.
     */
    public void setSize(int width, int height) {
        double zoom = view.getZoomFactor();
        Dimension size = new Dimension(this.width = (int) (width * zoom), this.height = (int) (height * zoom));
        if (isEditable()) {
            view.setOriginalSize(width, height);
            view.setSize(size);
            view.setMinimumSize(size);
            view.setMaximumSize(size);
            Container cont = view.getParent();
            cont.setSize(size);
        }
        view.setPreferredSize(size);
        view.setMinimumSize(size);
        view.revalidate();
    }

    /**
     * Same scaling as the int version. The original size recorded in edit mode is the width and
     * height truncated to int.
     */
    public void setSize(double width, double height) {
        double zoom = view.getZoomFactor();
        Dimension size = new Dimension(this.width = (int) (width * zoom), this.height = (int) (height * zoom));
        if (isEditable()) {
            view.setOriginalSize((int) width, (int) height);
            view.setSize(size);
            view.setMinimumSize(size);
            view.setMaximumSize(size);
            Container cont = view.getParent();
            cont.setSize(size);
        }
        view.setPreferredSize(size);
        view.revalidate();
    }

    public void setSize(Dimension size) {
        setSize(size.width, size.height);
    }

    /**
     * Returns the stored zoomed size, or the size the view computes while no nonzero width has
     * been set.
     */
    public Dimension getSize() {
        if (width == 0) {
            return view.computeSize();
        }
        return new Dimension(width, height);
    }

    /**
     * Tries prefix, then prefix1, prefix2 and so on. A name is accepted when no other graph
     * component uses it (comp itself may) and the model has no entry for it. If "Node" and "Node1"
     * are taken, the result is "Node2".
     */
    public String getUniqueName(LxComponent comp, String prefix) {
        String name = prefix;
        int i = 1;
        MapModel model = getModel();

        do {
            LxComponent c = getComponent(name);
            if ((c == null || c == comp) && model.get(name) == null) {
                return name;
            }
            name = prefix + i++;
        } while (true);
    }

    /**
     * A component with a model object is renamed through that object; otherwise the component
     * itself is renamed. A name that is not unique leaves everything unchanged, shows a modal
     * error and returns false.
     */
    public boolean setUniqueName(LxComponent comp, String name) {
        boolean unique = isUniqueName(comp, name);
        if (unique) {
            MapObject object = getModel().get(comp);
            if (object != null) {
                object.setName(name);
            } else {
                comp.setName(name);
            }
        } else {
            JOptionPane.showMessageDialog(null, "Another object was found with this name.\n" +
                    "Please enter a unique name", TITLE, JOptionPane.ERROR_MESSAGE);
        }
        return unique;
    }

    public void setShowCoordinates(boolean visible) {
        showCoordinates = visible;
    }

    public MapStyle getStyle() {
        return style;
    }

    /**
     * Returns null when element is null, has no model object, or its object has no hyperlink.
     */
    public String getHyperlink(LxComponent element) {
        MapObject object;

        if (element != null) {
            if ((object = getModel().get(element)) != null) {
                String hyperLink;
                if ((hyperLink = object.getHyperlink()) != null) {
                    return hyperLink;

                }
            }
        }
        return null;
    }

    public void setStatus(IStatus status) {
        this.status = status;
    }

    /**
     * In a group, a nested member whose model object contains the point wins, and getMenuInGroup
     * sets the context itself. Otherwise the context becomes the top component's object, possibly
     * null, and that object's menu is returned.
     */
    public JPopupMenu getMenuAt(int x, int y) {
        LxComponent comp = view.getLxComponentAt(x, y);
        MapObject object = getModel().get(comp);
        JPopupMenu o;
        if (comp instanceof LxAbstractGroup) {
            if ((o = getMenuInGroup(comp, x, y)) != null) {
                return o;
            }
        }
        setContextObject(object);

        return object != null ? object.getPopupMenu() : null;
    }

    public void setContextObject(MapObject object) {
        mapContext.setObject(object);
    }

    /**
     * Walks the menu and recurses into submenus, so every CommandAction behind an AxxMenuItem
     * resolves its context through contextStore.
     */
    private void setContextForMenu(JPopupMenu menu) {
        Component[] comps = menu.getComponents();
        for (int i = 0; i < comps.length; i++) {
            if (comps[i] instanceof AxxMenuItem) {
                Action ca = ((AxxMenuItem) comps[i]).getAction();
                if (ca instanceof CommandAction) {
                    ((CommandAction) ca).setContextProvider(contextStore);
                }
            } else if (comps[i] instanceof JMenu) {
                setContextForMenu(((JMenu) comps[i]).getPopupMenu());
            }
        }
    }

    /**
     * Works like getMenuAt, except that a nested tooltip found inside a group leaves mapContext
     * unchanged.
     */
    public String getTooltipAt(int x, int y) {
        LxComponent comp = view.getLxComponentAt(x, y);
        MapObject object;
        if (comp instanceof LxAbstractGroup) {
            if ((object = getTooltipInGroup(comp, x, y)) != null) {
                return object.getTooltip();
            }
        }
        MapObject tooltipObject = getModel().get(comp);
        mapContext.setObject(tooltipObject);
        return tooltipObject != null ? tooltipObject.getTooltip() : null;
    }

    /**
     * Adds the offsets of each LxComponent ancestor to reach top-level coordinates, then scales by
     * the zoom. For example, a component at (10,5) in a group at (100,50) at zoom 2 gives
     * (220,110).
     */
    public Point2D.Double getViewLocation(LxComponent comp) {
        LxContainer parent;
        double x = comp.getX();
        double y = comp.getY();
        parent = comp.getParent();
        while ((parent != null) && (parent instanceof LxComponent)) {
            LxComponent p = (LxComponent) parent;
            x += p.getX();
            y += p.getY();
            parent = p.getParent();
        }
        double zoom = getView().getZoomFactor();
        x *= zoom;
        y *= zoom;
        return new Point2D.Double(x, y);
    }

    /**
     * Setting subId to -1 makes queued and late reports get ignored. The name mappers and any
     * pending reports are discarded as well.
     */
    public void unsubscribe() {        
        subId = -1;
        if(mgr != null)
            mgr.unsubscribe();        
        idMapper.clear();        
        msgQueue.clear();        
    }
    
    /**
     * Reports for the new subscription go to coloringListener. The returned id keys idMapper for
     * merged maps.
     */
    private String subscribe(MOID moid, Object context, LxComponent[] objects, DataSubscription data) {
        if(mgr == null) {
            mgr = new MapSubscriptionManager(this);            
        }
        return mgr.subscribe(coloringListener, data, moid, context, objects);
    }
    
    /**
     * Returns as soon as the load is queued; all work happens later on opThread. Graph changes are
     * made inside invokeAndWait, so the operation waits for each step and the next queued
     * operation sees the finished map.
     */
    public void open(final Address address, final boolean subscribe) throws Exception {
        opThread.addOp(new Operation() {
            public Object execute() {
                isReading = true;
                // The container listener is detached during the load so that components read from
                // the file keep their stored layers. It is attached again once the model has been
                // built, or when the map service fails to load the map.
                removeContainerListener(containerListener);
                MOID moid = null;
                lastAddress = address;
                Map params = address.getParameters();

                String moidString = (String) params.get(CONTEXT);
                if (moidString != null) {
                    // The parameter stores commas as ';', so they are restored before the MOID is
                    // parsed.
                    moid = MOID.createMOID(moidString.replace(';',','));
                }
                try {
                    // The old subscription is cancelled on the event thread, where report handling
                    // also runs, before any new data is fetched.
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            setStatusProgress(-2);
                            unsubscribe();
                        }
                    });
                } catch (Throwable t) {
                    throw new RuntimeException("Unable to unsubscribe");
                }
                // Falls back to the full address text when the address has no absolute path.
                String loc = address.getAbsolutePath();
                if (loc == null) {
                    loc = address.toString();
                }
                GVProviderMBean gvp = BSLookup.getGVPMBean();
                ReadResponse result = null;
                try {
                    // With a MOID, the service loads the map for that object; without one, it
                    // loads the plain map.
                    if (moid != null) {
                        result = gvp.loadMap(loc, moid);
                    } else {
                        result = gvp.loadMap(loc);
                    }
                    // A null reply is treated like a failure, so it reaches the error handling
                    // below.
                    if(result == null) {
                        throw new RuntimeException("The map service returned no data.");
                    }
                } catch (Throwable t) {
                    // On failure, result stays null and the model-building block is skipped.
                    // showErrorPage may queue a separate open of the error map.
                    showErrorPage(loc, t);
                    isReading = false;
                    addContainerListener(containerListener);
                }
                if (result != null) {
                    final Document document = result.getModel();
                    NodeList 	list = document. getElementsByTagName ("map");

                    if (list != null) {
                        // Only the first map element is used. It supplies the title, size, help
                        // text and background.
                        final Element 	mapElement = (Element) list.item (0);

                        AxxMap.this.setName(mapElement.getAttribute ("title"));
                        // The width and height attributes must hold decimal integers; otherwise
                        // parseInt throws.
                        int width = Integer.parseInt(mapElement.getAttribute ("width"));
                        int height = Integer.parseInt(mapElement.getAttribute ("height"));
                        setHelp(mapElement.getAttribute ("help"));
                        list = document. getElementsByTagName ("mapdata");
                        final ByteArrayInputStream in;
                        if (list != null) {
                            Element 	mapData = (Element) list.item(0);
                            // The text of the first mapdata element is the JLX drawing. It is
                            // turned into bytes with the platform default charset.
                            String 	data = mapData.getChildNodes().item(0).getNodeValue();
                            in = new ByteArrayInputStream(data.getBytes());
                            final ByteArrayInputStream dataStream = in;
                            final ReadResponse readResult = result;
                            final MOID loadedMoid = moid;
                            try {
                                SwingUtilities.invokeAndWait(new Runnable() {
                                    public void run() {
                                        // Clearing also resets the layers, so the graph starts
                                        // empty before the new drawing is read.
                                        clear();
                                        setSize(width, height);
                                        // The background attribute is a decimal int read as packed
                                        // RGB by Color(int); its alpha bits are ignored.
                                        setBackground(new Color(Integer.parseInt(mapElement.getAttribute ("background"))));
                                        if (dataStream != null) {
                                            try {
                                                readFromJLX(dataStream);
                                            } catch (final IOException e) {
                                                // A drawing that cannot be read is reported, but the
                                                // model is still built from the object elements.
                                                showErrorPage(address.toString(), e);
                                            }
                                        }
                                        NodeList objects = document . getElementsByTagName ("object");
                                        // The model is built from the object elements after the
                                        // drawing exists, so objects can attach to the loaded
                                        // components.
                                        MapModel model = MapModel.createModelFromDOM(objects, AxxMap.this);
                                        setModel(model);
                                        if (subscribe && !isCancelled()) {
                                            String id = readResult.getDataSubscription().getId();
                                            // Stores this subscription's number so that reports
                                            // from earlier subscriptions are dropped.
                                            subId = getId(id);
                                            subscribe(loadedMoid, "map", getComponents(), readResult.getDataSubscription());
                                        }
                                        // Cleared before links are read, so the links added next
                                        // are not treated as part of the load.
                                        isReading = false;
                                        // Links are drawn only when the topology feature is on and
                                        // the map is subscribed. A failure is shown and logged
                                        // without stopping the load.
                                        if(MgtUtil.getInstance().isFeatureEnabled(null, "topology")) {
                                            if (subscribe && !isCancelled()) {
                                                try {
                                                    readLinks();
                                                } catch (Throwable t) {
                                                    DesktopWindow.getDesktopWindow(view).showErrorDialog(UNABLE_TO_READ_LINKS);
                                                    Logger.getLogger().error(UNABLE_TO_READ_LINKS, t);
                                                }
                                            }
                                        }

                                        // Listener is reattached, so only components added after
                                        // this point get the default layer.
                                        addContainerListener(containerListener);
                                        getLayers().setLayers(view.getLayers());                                        
                                        setModified(false);                                                
                                        // Observers receive "file_read" with the address text once
                                        // the map is in place.
                                        firePropertyChange("file_read", null, address.toString());
                                        view.setCursor(null);
                                        setStatusProgress(100);
                                    }
                                });
                            } catch (Throwable t) {
                                throw new RuntimeException("Unable to load map", t);
                            }
                        }
                    }
                }
                return null;
            }
        });
    }
    /**
     * When the configured error map file exists and is not the location that failed, it is opened
     * without a subscription instead of showing a dialog. The equality check keeps a failing error
     * map from being reopened in a loop. A failure to queue that open falls through to the dialog
     * and the log.
     */
    public void showErrorPage(String location, Throwable t) {
        String file = Env.getInstance().getString("maps.error");
        File fp = new File(file);
        boolean showError = true;
        ResourceRepository rr = ResourceRepository.getInstance();
        if (rr.exists(fp) && !file.equals(location)) {
            try {
                view.setCursor(null);
                open(new Address(file), false);
                showError = false;
            } catch (Exception e) {
                // Consume
            }
        }
        if (showError) {
            DesktopWindow.getDesktopWindow(getView()).showErrorDialog(OPENERROR + "\n" + (location));
            Logger.getLogger().error(OPENERROR + ": " + location, t);
        }
    }
    /**
     * Loads a map synchronously on the caller's thread and merges it into this graph. Each
     * top-level component is moved to the rectangle's origin and resized to it only when both
     * sides are positive. Model names are merged before the components are added. Returns null
     * when no drawing was read.
     */
    public synchronized LxComponent[] loadSubmap(Address address, MOID moid, final Rectangle2D rect) throws Exception {
        final String loc = address.toString();

        // Drops any existing subscription for this MOID before subscribing again below.
        if(mgr != null)
            mgr.unsubscribe(moid);
        
        GVProviderMBean gvp = BSLookup.getGVPMBean();
        ReadResponse result;
        if (moid != null) {
            result = gvp.loadMap(loc, moid);
        } else {
            result = gvp.loadMap(loc);
        }

        Document document = result.getModel();
        NodeList list = document.getElementsByTagName("map");
        LxComponent[] comps = null;
        // Scratch graph that only receives the JLX drawing. Its components are moved into this
        // graph afterwards.
        final MapGraph tmpGraph = new MapGraph();

        if (list != null) {
            if ((list = document.getElementsByTagName("mapdata")) != null) {
                Element 	mapData = (Element) list.item(0);
                String 	data = mapData.getChildNodes().item(0).getNodeValue();
                ByteArrayInputStream in = new ByteArrayInputStream(data.getBytes());

                tmpGraph.readFromJLX(in);
                
                comps = tmpGraph.getComponents();

                for (int i = 0; i < comps.length; i++) {

                    comps[i].setLocation(rect.getX(), rect.getY());
                    if (rect.getWidth() > 0 && rect.getHeight() > 0) {
                        comps[i].setSize(rect.getWidth(),rect.getHeight());
                    }
                }
            }

            NodeList objects = document.getElementsByTagName("object");
            MapModel m = MapModel.createModelFromDOM(objects, tmpGraph);
            // Renames clashing objects. The returned mapper translates report source ids for this
            // submap's subscription.
            Map mapper = mergeModels(getModel(), m);

            if (comps != null) {
                for (int i = 0; i < comps.length; i++) {
                    add(comps[i]);
                }
            }

            // A subscription is made only when this map already has a manager, that is, when the
            // main map was subscribed.
            if (mgr != null) {
                String id = subscribe(moid, null, comps, result.getDataSubscription());
                idMapper.put(id, mapper);
            }
        }

        return comps;
    }

    /**
     * Maps each submap or template subscription id to its original-to-merged name mapper, which
     * handleEvent consults. unsubscribe empties it.
     */
    private HashMap idMapper = new HashMap();
    /**
     * Queues a submap load that runs off the event thread, and uses comp as the subscription
     * context. Its subscription is cancelled immediately on the caller's thread, so the manager
     * must already exist.
     */
    public void loadSubmapinThread(final Address address, final MOID moid, final Object comp, final Rectangle2D rect) {
        String tmp = address.getAbsolutePath();
        if (tmp == null) {
            tmp = address.toString();
        }
        final String loc = tmp;

        mgr.unsubscribe(comp);
        
        opThread.addOp(new Operation() {
            public Object execute() {

                try {
                    GVProviderMBean gvp = BSLookup.getGVPMBean();
                    ReadResponse result;
                    if (moid != null) {
                        result = gvp.loadMap(loc, moid);
                    } else {
                        result = gvp.loadMap(loc);
                    }
                    Document document = result.getModel();
                    NodeList list = document.getElementsByTagName("map");
                    LxComponent[] comps = null;
                    final MapGraph tmpGraph = new MapGraph();
                    
                    if (list != null) {
                        if ((list = document.getElementsByTagName("mapdata")) != null) {
                            Element 	mapData = (Element) list.item(0);
                            String 	data = mapData.getChildNodes().item(0).getNodeValue();
                            final ByteArrayInputStream in = new ByteArrayInputStream(data.getBytes());
                            // The drawing is read and placed on the event thread. A component is
                            // resized only when its size differs from the rectangle and both sides
                            // are positive. Errors are reported, but the merge step below still
                            // runs.
                            SwingUtilities.invokeAndWait(new Runnable() {
                                public void run() {
                                    try {
                                        tmpGraph.readFromJLX(in);                            
                                        LxComponent[] comps = tmpGraph.getComponents();

                                        double w, h;                                
                                        w = rect.getWidth();
                                        h = rect.getHeight();
                                        for (int i = 0; i < comps.length; i++) {

                                            comps[i].setLocation(rect.getX(), rect.getY());                                
                                            double ww = comps[i].getWidth();
                                            double hh = comps[i].getHeight();

                                            if (w != ww || h != hh) {
                                                if (rect.getWidth() > 0 && rect.getHeight() > 0) {
                                                    comps[i].setSize(rect.getWidth(),rect.getHeight());
                                                }
                                            }
                                        }
                                    } catch(final Throwable t) {
                                        showUnableToLoadSubmap(t, loc);
                                    }
                                }
                            });                            
                            // The components are fetched again here because the array inside the
                            // runnable is local to it.
                            comps = tmpGraph.getComponents();
                        }

                        NodeList objects = document.getElementsByTagName("object");
                        // The model is built on the operation thread. Only the merge and the
                        // component adds go back to the event thread.
                        MapModel m = MapModel.createModelFromDOM(objects, tmpGraph);

                        final LxComponent[] tmpComps = comps;

                        SwingUtilities.invokeAndWait(new Runnable() {
                            public void run() {
                                final Map mapper = mergeModels(getModel(), m);
                                if (tmpComps != null) {
                                    for (int i = 0; i < tmpComps.length; i++) {

                                        add(tmpComps[i]);
                                    }
                                }

                                if (mgr != null && !isCancelled()) {
                                    // unsubscribe ran while the submap was loading, so no new
                                    // subscription is made.
                                    if(subId == -1) return;
                                    String id = subscribe(moid, comp, tmpComps, result.getDataSubscription());
                                    idMapper.put(id, mapper);
                                }
                            }
                        });
                    }
                } catch (final Throwable t) {
                    showUnableToLoadSubmap(t, loc);
                }
                return null;
            }
        });
    }

    /**
     * Logs the full error with the map name and shows a short dialog that points to the log.
     */
    private void showUnableToLoadSubmap(Throwable t, String name) {
        String msg = "Unable to load submap";
        Logger.getLogger().error(msg + ": " + name, t);
        DesktopWindow.getDesktopWindow(getView()).showErrorDialog(msg + "\n" + name +
                "\nPlease see the log for more details.");               
    }

    /**
     * Fills a MapTemplate with the contents of a cached template map. The MOID comes from the
     * parent's model object, or is null if the parent has no model object, and that MOID's old
     * subscription is dropped first. The template drawing is read into the reused tmpGraph, whose
     * first component must be a MapTemplate. That container takes the parent's bounds, and its
     * children are moved into parent.
     */
    public synchronized void loadTemplate(Address address, MapTemplate parent) throws Exception {
        MOID moid = null;
        MapObject object = getModel().get(parent);

        if (object != null) {
            moid = object.getMOID();
        }

        if (mgr != null) {
            mgr.unsubscribe(moid);
        }

        if (cache == null) {
            cache = new MapTemplateCache();
        }
        
        // The template cache is keyed by the address text and the MOID.
        ReadResponse result = cache.read(address.toString(), moid);

        Document document = result.getModel();

        ByteArrayInputStream in = getJlxData(document);
        LxComponent[] comps = null;

        NodeList objects = document.getElementsByTagName("object");
        MapModel m;

        if (in != null) {
            if (tmpGraph == null) {
                tmpGraph = new AxxMap();
            }

            tmpGraph.readFromJLX(in);
            in.close();
            // The model is built while the components are still in tmpGraph, before they are moved
            // into parent.
            m = MapModel.createModelFromDOM(objects, tmpGraph);

            MapTemplate container = (MapTemplate) tmpGraph.getComponent(0);

            comps = container.getComponents();
            container.setBounds(parent.getBounds2D());
            for (int i = 0; i < comps.length; i++) {
                container.remove(comps[i]);
                parent.add(comps[i]);
            }
        } else {
            m = MapModel.createModelFromDOM(objects, tmpGraph);
        }

        // Merges names into the main model and keeps the mapper for the subscription made below.
        Map mapper = mergeModels(getModel(), m);

        if (mgr != null) {
            String id = subscribe(moid, null, comps, result.getDataSubscription());
            idMapper.put(id, mapper);    
        }
    }

    /**
     * Returns the text of the first mapdata element as a byte stream in the platform default
     * charset.
     */
    private ByteArrayInputStream getJlxData(final Document document) {
        NodeList list = document.getElementsByTagName("map");
        if (list != null) {
            if ((list = document.getElementsByTagName("mapdata")) != null) {
                Element 	mapData = (Element) list.item(0);
                String 	data = mapData.getChildNodes().item(0).getNodeValue();
                return new ByteArrayInputStream(data.getBytes());
            }
        }
        return null;
    }
    
    /**
     * For each sub-model object, tries its own name, then name.1, name.2 and so on until
     * isUniqueName accepts it, then renames the object and adds it to model. If "Router" is taken,
     * the object becomes "Router.1" and the mapper records Router to Router.1. An unchanged name
     * maps to itself. When two objects share a base name, the mapper keeps the one iterated last.
     */
    public Map mergeModels(MapModel model, MapModel subModel) {
        HashMap mapper = new HashMap();
        
        Iterator iter = subModel.values().iterator();
        while (iter.hasNext()) {
            MapObject object = (MapObject)iter.next();
            String base = object.getName();
            String name = base;
            LxComponent comp = object.getComponent();
            int i = 1;
            while(!isUniqueName(comp, name)) {
                name = base + "." + i++;
                object.setName(name);
            }
            mapper.put(base, name);
            model.add(object);            
        }
        return mapper;
    }

    /**
     * Queues a link lookup for every model object with dynamic links and a MOID. Using MOIDs as
     * HashMap keys with null values collapses duplicates. An empty set skips the service call and
     * leaves the status text unchanged. The service is called on opThread and the links are built
     * on the event thread. The status is set to "$READY" right after that build is scheduled.
     */
    public void readLinks() {
        final MapModel model = getModel();
        opThread.addOp(new Operation() {
            public Object execute() {
                HashMap map = new HashMap();

                Iterator iter = model.values().iterator();
                while (iter.hasNext()) {
                    MapObject object = (MapObject)iter.next();
                    if(object != null && object.isDynamicLinksEnabled()) {
                        MOID moid;
                        if((moid = object.getMOID()) != null) {
                            map.put(moid, null);
                        }
                    }
                }

                if (!map.isEmpty()) {
                    setStatusText("Reading link information...", 1);
                    try {
                        GVProviderMBean gvp = BSLookup.getGVPMBean();
                        LinkResponse result = gvp.getLinks(map);
                        final LinkNode[] links = result.getLinks();
                        final ArrayList comps = new ArrayList();
                        // For each service link, every enabled A-side object is paired with every
                        // enabled Z-side object. A read-only MapLink joins handle 0 of each, so
                        // one service link can produce several map links.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                for (int i = 0; i < links.length; i++) {
                                    MOID aMoid = links[i].getA();
                                    MOID zMoid = links[i].getZ();
                                    ArrayList aList = model.get(aMoid);
                                    ArrayList zList = model.get(zMoid);

                                    for (int ai = 0; ai < aList.size(); ai++) {
                                        MapObject aObj = (MapObject)aList.get(ai);

                                        if(aObj.isDynamicLinksEnabled()) {
                                            for (int zi = 0; zi < zList.size(); zi++) {
                                                MapObject zObj = (MapObject)zList.get(zi);
                                                if(zObj.isDynamicLinksEnabled()) {
                                                    MapLink link = new MapLink(aObj.getComponent().getHandle(0),
                                                            zObj.getComponent().getHandle(0));

                                                    int aIndex = getIndex(aObj.getComponent());
                                                    int zIndex = getIndex(zObj.getComponent());
                                                    // The link is inserted at the lower of the two
                                                    // top-level indexes, and at 0 when that is -1. For
                                                    // example, indexes 4 and 7 give 4, and -1 and 5 give
                                                    // 0.
                                                    int index = Math.min(aIndex, zIndex);

                                                    link.setWritable(false);
                                                    link.setType(links[i].getType());
                                                    add(link, Math.max(0, index));
                                                    comps.add(link);
                                                    MapObject o = new MapObject(link);
                                                    MOID moid = links[i].getLink();
                                                    // Each link gets a model object with the
                                                    // view-attributes hyperlink, the link MOID and
                                                    // aggregation type, the link name as its tooltip,
                                                    // its object id as its name, the default menu and
                                                    // alarm coloring.
                                                    o.setHyperlink("%VIEW_ATTRIBUTES%");
                                                    o.setMOID(moid);
                                                    o.getDataEvent().setAggregation(links[i].getAggregationType());
                                                    o.setTooltip(links[i].getName());
                                                    o.setName(moid.getObjectId().toString());
                                                    o.setMenu("%DEFAULT_MENU%");
                                                    o.setBehavior(new ColorBehavior("Change foreground color", "Standard Alarm Coloring"));
                                                    model.add(o);
                                                }
                                            }
                                        }
                                    }
                                }
                                LxComponent[] list = new LxComponent[comps.size()];
                                for (int i = 0; i < list.length; i++) {
                                    list[i] = (LxComponent)comps.get(i);
                                }

                                // One subscription covers all links created in this pass.
                                subscribe(null, "Links", list, result.getDataSubscription());
                            }
                        });

                    } catch (final Throwable t) {
                        Logger.getLogger().error(UNABLE_TO_READ_LINKS, t);
                    }
                    setStatusText("$READY", 2);
                }
                return null;
            }
        });
    }

    /**
     * Climbs from comp through its ancestors until one is a direct child of this graph, and
     * returns that child's index. For example, a member of a group at index 3 gives 3. It returns
     * -1 when the chain reaches a container that is not a component.
     */
    private int getIndex(LxComponent comp) {
        int index = getComponentIndex(comp);
        while(index == -1) {
            LxContainer parent = comp.getParent();
            if(parent instanceof LxComponent) {
                comp = (LxComponent)parent;
                index = getComponentIndex(comp);
            } else {
                return -1;
            }
        }
        return index;
    }

    public MapLayers getLayers() {
        return layers;
    }

    public void addMapObjectPropertyChangeListener(PropertyChangeListener l) {
        listenerList.add(PropertyChangeListener.class, l);
    }

    public void removeMapObjectPropertyChangeListener(PropertyChangeListener l) {
        listenerList.remove(PropertyChangeListener.class, l);
    }

    /**
     * Notifies each registered map-object listener with the same event.
     */
    void fireMapObjectChanged(PropertyChangeEvent event) {
        PropertyChangeListener[] list = listenerList.getListeners(PropertyChangeListener.class);
        for (int i = 0; i < list.length; i++) {
            list[i].propertyChange(event);
        }
    }

    public boolean isReading() {
        return isReading;
    }

    /**
     * After a component is added, it is later given only the current default layer on the event
     * thread. The undo manager ignores events around this step, so the layer change is not
     * recorded as an edit.
     */
    private LxContainerListener containerListener = new LxContainerAdapter() {
        public void componentAdded(LxContainerEvent e) {
            SwingUtilities.invokeLater( new Runnable() {
                public void run(){
                    LxComponent comp  = e.getComponent();
                    LxLayers defLayer = new LxLayers(true);
                    int      def      = getLayers().getDefaultLayer();
                    AxxUndoManager mgr     = getUndoManager();

                    defLayer.setLayer(def, true);
                    mgr.setIgnoreEvents(true);
                    comp.setLayers(defLayer);
                    mgr.setIgnoreEvents(false);
                }
            });
        }
    };

    public OpThread getOpThread() {
        return opThread;
    }

    /**
     * lastObject holds the last hovered object, so status text, cursor and hyperlink events change
     * only when the pointer reaches a different object. The context object is updated on every
     * move.
     */
    protected MouseMotionListener motionListener = new MouseMotionAdapter() {
        private MapObject lastObject = null;

        public void mouseDragged(MouseEvent e) {
            // Show the current coordinates while dragging in edit mode.
            if (isEditable() && showCoordinates) {
                showCoordinates(e);
            }
        }

        public void mouseMoved(MouseEvent e) {
            MapObject object = getHyperlinkAt(e.getX(), e.getY());
            setContextObject(object);

            if (!isEditable()) {
                if(lastObject != object) {
                    view.setCursor(null);
                    lastObject = object;
                    if (object != null) {
                        MOID moid = object.getMOID();
                        String hyperlink = object.getHyperlink();

                        if(moid != null && hyperlink != null) {
                            // The view-attributes token is shown as plain text. The default-map
                            // token is resolved once through the service into "<mapId>?moid=<MOID
                            // with ';'>" and stored on the object. A service failure leaves the
                            // token in place.
                            if(hyperlink.equals("%VIEW_ATTRIBUTES%")) {
                                hyperlink = "View Attributes";
                            } else if(hyperlink.equals("%DEFAULT_MAP%")) {
                                try {
                                    String moidString = moid.toString().replace(',', ';');
                                    GVProviderMBean gvp = BSLookup.getGVPMBean();
                                    hyperlink = gvp.getDefaultMapId(moid) + "?" + CONTEXT + "=" + moidString;
                                    object.setHyperlink(hyperlink);
                                } catch(Throwable t) {
                                    ;
                                }
                            }
                        }
                        if (hyperlink != null) {
                            // Context placeholders are filled from contextStore. A result that
                            // still starts with '%' is shown as unresolved.
                            hyperlink = CommandManager.resolveContext(hyperlink, getContext());
                            if(hyperlink.startsWith("%")) {
                                hyperlink = UNRESOLVED_HYPERLINK;
                            }
                            int pos;
                            // Cuts an argument list at '(' unless the link is a System.Execute
                            // command, then cuts any query at '?'. For example, "Open(x)" becomes
                            // "Open" and "net?moid=a" becomes "net".
                            if ((pos = hyperlink.indexOf('(')) != -1) {
                                if(!hyperlink.startsWith("System.Execute")) {
                                    hyperlink = hyperlink.substring(0, pos);
                                }
                            }
                            if ((pos = hyperlink.indexOf('?')) != -1) {
                                hyperlink = hyperlink.substring(0, pos);
                            }
                            setStatusText(hyperlink);
                            view.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                            firePropertyChange(HYPERLINK, null, hyperlink);
                        }
                    } else {
                        // Moving off every object clears the status and fires an empty hyperlink.
                        setStatusText("");
                        firePropertyChange(HYPERLINK, null, "");
                    }
                }
            } else {
                // In edit mode a plain move always reports coordinates; showCoordinates only
                // affects drags.
                showCoordinates(e);
            }
        }
    };

    private MouseListener mouseListener = new MouseAdapter() {
        public void mouseReleased(MouseEvent e) {
            // Pop-up the context menu when the right button is clicked
            if (!isEditable() && ((e.getModifiers() & InputEvent.BUTTON3_MASK) > 0)) {
                int x = e.getX();
                int y = e.getY();
                JPopupMenu popup = getMenuAt(x, y);
                // A missing or empty menu closes any open menu path instead of showing nothing.
                if ((popup != null) && (popup.getComponentCount() > 0)) {
                    setContextForMenu(popup);
                    popup.show(view, x, y);
                } else {
                    MenuSelectionManager.defaultManager().clearSelectedPath();
                }
            }
        }
    };
    
    /**
     * Takes view pixels in the frame of comp's parent. For a group, it subtracts the group's
     * zoomed offset and searches the children from the highest index down, using the same method
     * on each. For example, a group at (50,20) at zoom 2 and a click at (130,60) test the children
     * at (30,20). Failing that, the group's own object is used if the point lies in its bounds,
     * and that object becomes the context.
     */
    JPopupMenu getMenuInGroup(LxComponent comp, double x, double y) {

        if(comp instanceof LxAbstractGroup) {
            LxComponent[] comps = ((LxAbstractGroup)comp).getComponents();
            double z = view.getZoomFactor();
            double rx = comp.getX() * z;
            double ry = comp.getY() * z;
            for (int i = comps.length-1; i >=0; i--) {
                JPopupMenu popup;
                if((popup = getMenuInGroup(comps[i], x - rx, y-ry)) != null) {
                    return popup;
                }
            }
        }
        MapObject object =  getModel().get(comp);
        if (object != null && comp != null && contains(comp,x,y)) {
            JPopupMenu popup = object.getPopupMenu();
            setContextObject(object);
            return popup;
        } else {
            return null;
        }
    }
    
    /**
     * Same traversal as getMenuInGroup, but only objects with a tooltip qualify, and the context
     * is not changed.
     */
    MapObject getTooltipInGroup(LxComponent comp, double x, double y) {

        if(comp instanceof LxAbstractGroup) {
            LxComponent[] comps = ((LxAbstractGroup)comp).getComponents();
            double z = view.getZoomFactor();
            double rx = comp.getX() * z;
            double ry = comp.getY() * z;
            for (int i = comps.length-1; i >=0; i--) {                
                MapObject object;                
                if((object = getTooltipInGroup(comps[i], x - rx, y-ry)) != null) {
                    if(object.getTooltip() != null) {
                        return object;
                    }
                }
            }
        }
        MapObject object =  getModel().get(comp);
        if (object != null && comp != null && contains(comp,x,y) && object.getTooltip() != null) {
            return object;
        } else {
            return null;
        }
    }
    

    /**
     * For a group, returns a nested object that has a hyperlink. Otherwise it returns the top
     * component's object whether or not it has one, and mouseMoved checks for a hyperlink
     * afterwards.
     */
    public MapObject getHyperlinkAt(int x, int y) {
        LxComponent comp = view.getLxComponentAt(x, y);
        MapObject object;
        if (comp instanceof LxAbstractGroup && (object = getHyperlinkAt(comp, x, y)) != null) {
            return object;
        } else {
            return getModel().get(comp);
        }
    }


    /**
     * Same recursive search as getTooltipInGroup, but only objects with a hyperlink qualify.
     */
    MapObject getHyperlinkAt(LxComponent comp, double x, double y) {

        if(comp instanceof LxAbstractGroup) {
            LxComponent[] comps = ((LxAbstractGroup)comp).getComponents();
            double z = view.getZoomFactor();
            double rx = comp.getX() * z;
            double ry = comp.getY() * z;
            for (int i = comps.length-1; i >=0; i--) {
                MapObject object;
                if((object = getHyperlinkAt(comps[i], x - rx, y-ry)) != null) {
                    if(object.getHyperlink() != null) {
                        return object;
                    }
                }
            }
        }
        MapObject object =  getModel().get(comp);
        if (object != null && comp != null && contains(comp,x,y) && object.getHyperlink() != null) {
            return object;
        } else {
            return null;
        }
    }

    /**
     * Checks the point against comp's bounds, inclusive and zoomed, in its parent's frame. For
     * example, a component at (10,10) sized 20x5 at zoom 2 covers x 20 to 60 and y 20 to 30.
     */
    private boolean contains(LxComponent comp, double x, double y) {
        double z = view.getZoomFactor();
        double x1 = comp.getX() * z;
        double x2 = x1 + comp.getWidth() * z;
        double y1 = comp.getY() * z;
        double y2 = y1 + comp.getHeight() * z;

        if (x >= x1 && x <= x2 && y >= y1 && y <= y2) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The same store is used by popup-menu commands and by hyperlink resolution.
     */
    public IContextProvider getContext() {
        return contextStore;
    }
    
    public void setHelp(String help) {
        this.help = help;
    }

    public String getHelp() {
        return help;
    }

    /**
     * Reports arrive here from the subscription callback and are removed on the event thread. Each
     * add schedules one handleEvent run, and each run removes at most one report. After
     * unsubscribe clears the queue, the remaining runs find it empty and return.
     */
    private Vector msgQueue = new Vector();
    private Runnable handleEvent = new Runnable() {
        public void run() {
            DataChangeReport report;
            if(msgQueue.size() > 0) {
                if((report = (DataChangeReport)msgQueue.remove(0)) == null) {
                    return;
                }
                String subId = report.getSubscriptionId();
                int tmp = getId(subId);

                // Drops reports from earlier subscriptions and every report after unsubscribe. For
                // example, with subId 12, "DataSub_11" is dropped and "DataSub_13" is handled.
                if(tmp < AxxMap.this.subId || AxxMap.this.subId == -1) {
                    return;
                }
                // Subscriptions for submaps and templates translate the source id from its
                // original name to the name given during the merge.
                Map mapper = (Map)idMapper.get(subId);
                String id = report.getSourceId();
                if (mapper != null) {
                    id = (String)mapper.get(id);
                }
                MapObject object = getModel().get(id);
                if(object != null) {
                    IBehavior behavior = object.getBehavior();
                    if(behavior != null) {
                        // The object's behavior, such as alarm coloring, applies the change to the
                        // map.
                        behavior.handleChange(new DynamicMapEvent(AxxMap.this, object, report));
                    }
                }
            }
        }
    };

    /**
     * May be called from outside the event thread, so it only queues the report and schedules
     * handleEvent.
     */
    private DynamicDataListener coloringListener = new DynamicDataListener() {
        public void handleDataChange(DataChangeReport report) {
            msgQueue.add(report);
            SwingUtilities.invokeLater(handleEvent);
        }
    };

    /**
     * Removes the "DataSub_" prefix and parses the rest as a decimal integer; for example,
     * "DataSub_42" gives 42. An id without that form throws.
     */
    private int getId(String id) {
        int result = 0;
        if(id == null) {
            System.out.println("id cannot be null!");
        }
        id = id.substring("DataSub_".length());
        result = new Integer(id);
        return result;
    }

    /**
     * Registers an extra context provider in the store used by menus and hyperlinks.
     */
    public void addContext(String id, IContextProvider context) {
        contextStore.addContext(id, context);
    }
}
