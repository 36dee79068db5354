/*
 * Hosts a Swing tree of managed-object nodes in a scroll pane and turns what the user does on it
 * into scripted commands. A selection change restarts a single-shot Swing timer of 300 ms or 3000
 * ms. When the timer fires, it notifies the registered selection listeners and runs the root or
 * selection script through CommandManager against this panel's ContextStore, where "selected.*"
 * keys are resolved against the current selection at lookup time. Expanding a node queues an
 * ExpandOp on the panel's OpThread, and collapsing closes the node in the model. A right click
 * builds a popup from resource menus filtered by their conditions, and optional drag and drop runs
 * a resource-configured action between two nodes. Address changes from the navigation toolbar go
 * to setAddress or setSelectedMoid, and GUIMOID updates repaint or re-sort nodes.
 */
package no.dravivio.client.appl.mgttree;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import no.dravivio.client.appl.mgttree.cmd.Refresh;
import no.dravivio.client.appl.mgttree.cmd.Stop;
import no.dravivio.client.appl.mgttree.cmd.Up;
import no.dravivio.client.appl.mgttree.op.ExpandOp;
import no.dravivio.client.appl.viewer.Viewer;
import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.ApplicationManager;
import no.dravivio.client.gui.AxxLocationbar;
import no.dravivio.client.gui.AxxMenu;
import no.dravivio.client.gui.AxxMenuItem;
import no.dravivio.client.gui.AxxSeparator;
import no.dravivio.client.gui.Desktop;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.MenuMerger;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.CommandAction;
import no.dravivio.client.gui.action.CommandManager;
import no.dravivio.client.gui.action.ContextChangeEvent;
import no.dravivio.client.gui.action.IContextChangeListener;
import no.dravivio.client.gui.addressing.Address;
import no.dravivio.client.gui.addressing.AddressChangeEvent;
import no.dravivio.client.gui.addressing.AddressChangeListener;
import no.dravivio.client.gui.addressing.MOIDPath;
import no.dravivio.client.gui.configuration.ConfigUtils;
import no.dravivio.client.gui.toolbar.AxxNavigationToolbar;
import no.dravivio.client.util.GUIMOID;
import no.dravivio.client.util.GUIMOIDContainer;
import no.dravivio.client.util.GUIMOIDListener;
import no.dravivio.client.util.MOIDContext;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.client.util.UserMgtUtil;
import no.dravivio.common.ContextStore;
import no.dravivio.common.Env;
import no.dravivio.common.ICleanUp;
import no.dravivio.common.IContextProvider;
import no.dravivio.common.OpThread;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.NotificationFilter;
import no.dravivio.mgt.notification.NotificationHandler;
import no.dravivio.mgt.notification.filter.MultiTypeFilter;

/**
 * Acts as the context provider reached through getContext, a clean-up target that cleanUp uses to
 * undo its registrations, and a GUIMOID listener whose moidUpdate repaints every node showing an
 * updated object.
 */
public class ManagementTreePanel extends JPanel implements IContextProvider, ICleanUp, GUIMOIDListener
{
    private static final long serialVersionUID = 7486369578885207738L;

    /**
     * JTree subclass whose only change is a tooltip for each node; initTree registers it with the
     * shared ToolTipManager, and without that registration Swing would not ask it for tooltips.
     */
    public class MgtTree extends JTree
    {
        public MgtTree()
        {
            super();
        }

        public MgtTree(ManagementTreeModel model)
        {
            super(model);
        }

        @Override
        public String getToolTipText(MouseEvent e)
        {
            // Looks the row up through the panel's tree field, which holds this same instance; a
            // pointer over empty space gives no tooltip.
            TreePath path = tree.getPathForLocation(e.getX(), e.getY());
            if (path == null)
                return null;
            Object node = path.getLastPathComponent();
            if (node instanceof MOIDTreeNode)
            {
                MOID moid = ((MOIDTreeNode) node).getMOID();
                // The unchecked cast assumes that every non-null MOID held by a node is a GUIMOID.
                if (moid != null)
                    return ((GUIMOID) moid).getToolTip();
            }
            return null;
        }
    }

    /**
     * Created when the fields are initialised, so the inner listeners can use it at once; the
     * model is attached only later, in initTree.
     */
    MgtTree              tree                      = new MgtTree();  //JTreeObject
    /**
     * Created in the constructor and handed to the ManagementProvider published under
     * TABLE.PROVIDER.<providerId>, so that provider and this tree work on the same model object.
     */
    ManagementTreeModel  model;

    private JScrollPane  scrollPane                = new JScrollPane();
    private TreeDragListener dragListener          = new TreeDragListener();
    private TreeDropListener dropListener          = new TreeDropListener();
    /**
     * MOID of the lead node, captured when refreshSelected starts a timer; the timer ticks pass
     * this value to listeners, so it reflects the selection at the time the timer started.
     */
    private MOID         lastSelected;
    private ApplicationContext appContext;
    /**
     * Script lines for a delayed selection; the short timer runs rootScript instead when the root
     * path is selected and rootScript is set; null runs nothing.
     */
    private ArrayList<String>   selectScript;
    private ArrayList<String>   rootScript;

    /**
     * Named sub-contexts that scripts, menu conditions and drop actions resolve their variables
     * against; the constructor fills it, and drop adds a "dnd" entry.
     */
    private ContextStore context = new ContextStore();

    /**
     * Worker that runs ExpandOps away from the event thread; it is started in the constructor and
     * registered for the application's clean-up.
     */
    private OpThread thread = new OpThread("ManagementTree", 10);

    /**
     * Receives management notifications that pass the filter set up in initEventListener; cleanUp
     * removes it.
     */
    private ManagementTreeEventHandler handler = new ManagementTreeEventHandler(this);

    private ArrayList<ManagementTreeSelectionListener> treeSelectionListeners = new ArrayList<ManagementTreeSelectionListener>();
    
    /**
     * Path of the node at the most recent drag start; dragOver uses the class of its last MOID to
     * look up the drop rule, and nothing resets it after the drag.
     */
    private MOIDPath draggingPath;

    private boolean dndEnabled               = false;
    /**
     * Read by initTree when the tree is set up; setRootVisible changes it afterwards together with
     * the tree.
     */
    private boolean rootVisible              = true;
    /**
     * Gates the right-button popup in tree_mouseReleased.
     */
    private boolean showPopup                = true;
    /**
     * Id from the last setTree call, used to skip reloading the same tree.
     */
    private String lastId                    = null;
    private boolean allowMulti               = false;
    /**
     * True while a timer tick runs its scripts, so addressListener ignores address changes raised
     * while those scripts run.
     */
    private boolean scriptRunning            = false;
    private boolean runSelectionScript       = true;
    /**
     * Whether addressListener should be on the navigation toolbar; the flag may be set before any
     * toolbar is known, and navigationListener attaches the listener later.
     */
    private boolean shouldListenToAddressChanges = false;
    private AxxNavigationToolbar navBar      = null;
    /**
     * Set while a popup menu is visible, so address changes are ignored until it closes or is
     * cancelled.
     */
    private boolean ignoreAddressEvents      = false;
    /**
     * The constructor reads this, with its initial value true, to decide whether guiMoidListener
     * is registered.
     */
    private boolean reInsertOnGUIMOIDChange  = true;
    
    /**
     * The contexts are registered first, then the model and provider are created, then the op
     * thread is started before initTree attaches the model, so any expansion can already queue an
     * ExpandOp.
     */
    public ManagementTreePanel(ApplicationContext appContext, String providerId)
    {
        this.appContext    = appContext;

        // register mgt tree context: ENV.* TREE.* selected.*
        context.addContext("ENV",               Env.getInstance());
        // Upper- and lower-case aliases point at the same objects, so scripts may use either
        // spelling.
        context.addContext("env",               Env.getInstance());
        context.addContext("TREE",              this);
        context.addContext("tree",              this);
        // selectedContext is set by a field initialiser, which runs before this constructor body,
        // so it is already non-null here even though it is declared further down.
        context.addContext("selected",          selectedContext);

        context.addContext("application",       appContext.getDesktopWindow());
        // Also registered under the application's own name, so scripts can reach the panel by that
        // name.
        context.addContext(appContext.getName(),this);

        DesktopWindow parent = appContext.getDesktopWindow();
        // Walks up the desktop-window parents until it reaches the Desktop; without one, no
        // "viewer" context is ever added.
        while (parent != null && !(parent instanceof Desktop))
            parent = parent.getDesktopParent();

        if (parent != null)
        {
            final Desktop desktop = (Desktop) parent;

            // Runs in a later event-queue turn, so a Viewer application registered after this
            // constructor returns can still be found; if there is none by then, "viewer" stays
            // unset.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    DesktopWindow dw = desktop.getApplication(Viewer.class);
                    if (dw != null)
                        context.addContext("viewer", dw);
                }
            });
        }

        appContext.add("mgtTreePanel", this);

        setLayout(new BorderLayout());
        add(scrollPane, BorderLayout.CENTER);
        scrollPane.getVerticalScrollBar().setFocusable(false);
        scrollPane.getHorizontalScrollBar().setFocusable(false);
        
        // Creates the shared SELECTED environment only when it is missing; later panels reuse the
        // existing one.
        if (Env.getInstance().getEnv("SELECTED") == null)
            Env.getInstance().setObject("SELECTED", new Env());

        model = new ManagementTreeModel();
        ManagementProvider mp = new ManagementProvider();
        mp.setManagementTreeModel(model);
        Env.getInstance().set("TABLE.PROVIDER." + providerId, mp);

        appContext.setActionEnabled(Stop.class,    false);
        appContext.add("thread",thread);
        // Started at once, and its clean-up is registered with the application context.
        thread.start();
        appContext.addCleanUp(thread);

        if (reInsertOnGUIMOIDChange)
        {
            // Always taken with the initial flag value; cleanUp removes this listener again.
            GUIMOIDContainer.getInstance().addUpdateListener(guiMoidListener);
        }
            
        initEventListener();

        initTree();
    }

    /**
     * A GUIMOID listener separate from the panel's own moidUpdate: this one asks the model to
     * check whether the changed object needs re-sorting, while moidUpdate repaints the nodes.
     */
    GUIMOIDListener guiMoidListener = new GUIMOIDListener() {
        public void moidUpdate(GUIMOID moid)
        {
            model.checkForPossibleReSort(moid);
        }
    };    

    /**
     * Wires selection, mouse and expansion events to the tree_* handlers, sets root visibility,
     * renderer and model, and adds the focus, drag-and-drop, model-removal and navigation-toolbar
     * hooks; it is called once, from the constructor.
     */
    private void initTree()
    {
        tree.addTreeSelectionListener(new TreeSelectionListener()
        {
            public void valueChanged(TreeSelectionEvent e)
            {
                tree_valueChanged(e);
            }
        });

        tree.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseReleased(MouseEvent e)
            {
                tree_mouseReleased(e);
            }

            @Override
            public void mousePressed(MouseEvent e)
            {
                tree_mousePressed(e);
            }
        });

        tree.addTreeExpansionListener(new TreeExpansionListener()
        {
            public void treeExpanded(TreeExpansionEvent e)
            {
                tree_treeExpanded(e);
            }
            public void treeCollapsed(TreeExpansionEvent e)
            {
                tree_treeCollapsed(e);
            }
        });


        tree.setRootVisible(rootVisible);
        if (!rootVisible)
        {
            // With the root hidden, a background thread tries up to five times, one second apart,
            // to expand and select the root's first child; it stops at the first success and gives
            // up after five failures.
            Thread t = new Thread(new Runnable()
            {
               public void run()
               {
                   for (int cnt = 0; cnt < 5; cnt++)
                   {
                       try {Thread.sleep(1000);} catch(Exception e) {}
                       if (expandFirstUnderRoot())
                           break;
                   }
               }
            });
            t.start();
        }

        tree.setCellRenderer(new NodeRenderer());
        tree.setModel(model);

        tree.setBorder(null);

        tree.addFocusListener(treeFocusListener);

        // Applies the flag's current value, which is false here, so drag and drop stays off until
        // setDndEnabled(true) is called.
        setDndEnabled(dndEnabled);

        // Added to the model that was just set, so removals from it reach treeNodesRemoved.
        tree.getModel().addTreeModelListener(treeModelListener);
        
        scrollPane.getViewport().add(tree);
        
        // Makes the tree the focus component of the window.
        appContext.getDesktopWindow().setMainFocus(tree);
        
        ApplicationContext global = Desktop.getInstance().getApplicationContext();
        // Listens for changes to the AxxNavigationToolbar entry in the global context, so
        // addressListener can be attached once a toolbar exists.
        global.addContextChangeListener(navigationListener, new Object[]{AxxNavigationToolbar.class});
        
        // Without this registration, MgtTree.getToolTipText would never be consulted.
        ToolTipManager.sharedInstance().registerComponent(tree);
    }

    /**
     * Follows address changes from the navigation toolbar unless a script is running or a popup is
     * open. A MOID path takes precedence; otherwise a bare MOID is resolved through
     * setSelectedMoid. Both calls pass false as the run-select flag.
     */
    AddressChangeListener addressListener = new AddressChangeListener()
    {
        public void addressChanged(AddressChangeEvent event)
        {
            if (!scriptRunning && !ignoreAddressEvents)
            {
                Address address = event.getNewAddress();
                if (address != null)
                {
                    MOIDPath path = address.getMOIDPath();
                    if (path != null)
                        setAddress(path, false);
                    else
                    {
                        MOID moid = address.getMOID();
                        if (moid != null)
                            setSelectedMoid(moid, false);
                    }
                }
            }
        }
    };

    private FocusListener treeFocusListener = new FocusListener()
    {
        public void focusLost(FocusEvent e)
        {
            // Repaints on focus loss so the rows are redrawn in their unfocused state.
            tree.repaint();
        }

        public void focusGained(FocusEvent e)
        {
        }
    };

    /**
     * Only the true case installs anything: a move-only gesture recognizer and an active move-only
     * drop target on the tree. Passing false just clears the flag.
     */
    public void setDndEnabled(boolean enable)
    {
        dndEnabled = enable;
        if (enable)
        {
            DragSource ds = DragSource.getDefaultDragSource();
            ds.createDefaultDragGestureRecognizer(tree, DnDConstants.ACTION_MOVE, dragListener);

            new DropTarget(tree, DnDConstants.ACTION_MOVE, dropListener, true);
        }
    }

    private void initEventListener()
    {
        // Without a notification handler, the event handler gets no notifications at all.
        NotificationHandler nh = MgtUtil.getInstance().getNotificationHandler();
        if (nh != null)
        {
            // Only notifications whose types are in this filter's list are delivered to the
            // handler.
            NotificationFilter relationFilter = new MultiTypeFilter(new int[] {10, 11});
            nh.addNotificationListener(handler, relationFilter, null);
        }

        // Registers the panel itself, so moidUpdate repaints nodes; cleanUp removes it.
        GUIMOIDContainer.getInstance().addUpdateListener(this);
    }

    TreeModelListener treeModelListener = new TreeModelListener()
    {

        public void treeNodesChanged(TreeModelEvent e)
        {
        }

        public void treeNodesInserted(TreeModelEvent e)
        {
        }

        // For each removed child, builds its full path and compares the slash-joined label address
        // with the address in the location bar. An exact match, or a prefix followed by "/", means
        // the object being shown is gone, so the selection moves to the nearest ancestor the model
        // still reports as valid. For example, removing Net/Site1 while Net/Site1/Rack2 is shown
        // selects Net; the "/" keeps Net/Site10 from matching.
        public void treeNodesRemoved(TreeModelEvent e)
        {
           Object[] children = e.getChildren();
           if (children != null && children.length > 0)
           {
               TreePath parent = e.getTreePath();
               for (int i = 0; i < children.length; i++)
               {
                   TreePath p = new TreePath(parent.getPath());
                   p = p.pathByAddingChild(children[i]);
                   // Prefers a location bar in this application's context and falls back to the
                   // one in the Desktop application's context.
                   AxxLocationbar loc = (AxxLocationbar) appContext.get(AxxLocationbar.class);
                   if (loc == null)
                   {
                       loc = (AxxLocationbar) ApplicationManager.getInstance().getApplicationContext("Desktop").get(AxxLocationbar.class);
                   }
                   if (loc != null)
                   {
                       Address address = (Address) loc.getSelectedItem();
                       if (address != null && address.getPath() != null)
                       {
                           String sel = address.getPath();
                           String path = getAddress(p);
                           if (sel.equals(path) || sel.startsWith(path + "/"))
                           {
                               p = p.getParentPath();
                               while (p != null)
                               {
                                   if (model.isValid(p))
                                   {
                                       setSelected(p);
                                       break;
                                   }
                                   p = p.getParentPath();
                               }
                           }
                       }
                   }
               }
           }
        }

        public void treeStructureChanged(TreeModelEvent e)
        {
        }
    };

    public OpThread getThread()
    {
        return thread;
    }

    public void setShowPopup(boolean showPopup)
    {
        this.showPopup = showPopup;
    }

    public JTree getTree()
    {
        return tree;
    }

    public JScrollPane getScrollPane()
    {
        return scrollPane;
    }

    public void setSelectScript(ArrayList<String> selectScript)
    {
        this.selectScript = selectScript;
    }

    public void setRootScript(ArrayList<String> rootScript)
    {
        this.rootScript = rootScript;
    }

    /**
     * Turns selection events into a delayed refresh unless runSelectionScript has been switched
     * off; tree_mousePressed also calls it directly with null to rerun the script when a node is
     * clicked again.
     */
    void tree_valueChanged(TreeSelectionEvent e)
    {
        if (runSelectionScript)
        {
            refreshSelected(false);
        }
    }

    /**
     * Reports only the lead node, so with multi-select the other selected nodes are not returned.
     */
    public MOID getSelectedMOID()
    {
        TreePath path = tree.getSelectionPath();
        if (path != null)
        {
            MOIDTreeNode node = (MOIDTreeNode) tree.getLastSelectedPathComponent();
            if (node != null)
                return node.getMOID();
        }
        return null;
    }

    /**
     * Acts as a debounce. Both timers are stopped before one is started, so rapid selection
     * changes run the script once, for the last node, 300 ms later (3000 ms with longDelay). A
     * node without a MOID starts no timer but still updates Up. Up is enabled when the node has a
     * parent, or, with the root hidden, when that parent is not the root.
     */
    public void refreshSelected(boolean longDelay)
    {
        TreePath path = tree.getSelectionPath();
        if (path != null)
        {
            MOIDTreeNode node = (MOIDTreeNode) tree.getLastSelectedPathComponent();
            if (node != null)
            {
                lastSelected = (MOID)node.getMOID();
                if (lastSelected != null)
                {
                    // Both timers are forced to be single-shot each time, so a tick never repeats
                    // by itself.
                    timer.setRepeats(false);
                    longTimer.setRepeats(false);

                    timer.stop();
                    longTimer.stop();

                    if (longDelay)
                        longTimer.start();
                    else
                        timer.start();
                }
            }
            if (node!=null)
            {
               if (tree.isRootVisible())
                  appContext.setActionEnabled(Up.class, node.getParent()!=null);
               else
                  appContext.setActionEnabled(Up.class, node.getParent() != model.getRoot());
            }
        }
    }

    /**
     * Short-delay tick on the event thread. It raises scriptRunning, notifies the selection
     * listeners with lastSelected, and runs rootScript when the root path is selected and
     * rootScript is set; otherwise it runs selectScript.
     */
    private Timer timer = new Timer(300, new ActionListener(){
        public void actionPerformed(ActionEvent e)
        {
            scriptRunning = true;
            fireTreeSelection(lastSelected);
            TreePath path = tree.getSelectionPath();
            TreePath root = getRootPath();

            if (path != null)
            {

                // When rootScript is null, a selected root falls through to selectScript.
                if (path.equals(root) && rootScript != null)
                {
                    CommandManager  cm = CommandManager.getInstance();
                    cm.executeScript(rootScript, context);
                }

                else if (selectScript != null)
                {
                    CommandManager  cm = CommandManager.getInstance();
                    cm.executeScript(selectScript, context);
                }
            }
            scriptRunning = false;
        }
    });

    /**
     * Long-delay tick; it does the same as the short timer but without the root check, so
     * selectScript runs even when the root is selected.
     */
    private Timer longTimer = new Timer(3000, new ActionListener(){
        public void actionPerformed(ActionEvent e)
        {
            scriptRunning = true;
            fireTreeSelection(lastSelected);
            if (selectScript != null)
            {
                CommandManager  cm = CommandManager.getInstance();
                cm.executeScript(selectScript, context);
            }
            scriptRunning = false;
        }
    });

    /**
     * Hands navigation to ExpandToThread; the one-argument overload passes true for runSelect.
     */
    public void setAddress(MOIDPath address, boolean runSelect)
    {
        ExpandToThread.expandTo(address, this, true, runSelect);
    }

    public void setAddress(MOIDPath address)
    {
        setAddress(address, true);
    }

    /**
     * Returns an empty path, never null, when nothing is selected.
     */
    public MOIDPath getSelectedAddress()
    {
        MOIDPath loc = new MOIDPath();
        TreePath path = tree.getSelectionPath();
        if (path != null)
        {
            MOIDTreeNode node = (MOIDTreeNode) tree.getLastSelectedPathComponent();
            loc = getAddress(node);
        }
        return loc;
    }

    /**
     * Builds the path bottom-up by prepending each MOID and stops at the first ancestor without a
     * MOID, which is left out along with everything above it. For example, a root with no MOID
     * above A above B gives [A, B].
     */
    public MOIDPath getAddress(MOIDTreeNode node)
    {
        MOIDPath loc = new MOIDPath();
        while (node != null && node.getMOID() != null)
        {
            loc.addAtStart(node.getMOID());
            node = (MOIDTreeNode)node.getParent();
        }
        return loc;
    }

    /**
     * Label-based string address used for the comparison with the location bar. It joins the
     * labels of every node, root included, with "/"; a root labelled Net with child Site1 gives
     * Net/Site1. Every component is cast, so the path must contain only MOIDTreeNodes.
     */
    public String getAddress(TreePath path)
    {
        StringBuffer loc = new StringBuffer();
        Object[] p = path.getPath();
        for (int i = 0; i < p.length; i++)
        {
            MOIDTreeNode node = (MOIDTreeNode) p[i];
            if (loc.length() > 0)
                loc.append("/");
            loc.append(node.getLabel());
        }
        return loc.toString();
    }

    public ManagementTreeModel getModel()
    {
        return model;
    }

    /**
     * Builds the right-click menu for a class. The resource menu for the class is filtered by
     * resolveConditions, and a separator goes on top only if some item stayed visible. Up and
     * Refresh are then inserted at positions 0 and 1, above that separator. Command items are
     * bound to this panel's context, and doubled separators are merged. A class with no resource
     * menu gives a menu with only Up and Refresh.
     */
    public JPopupMenu createMenu(String classId, boolean enabled)
    {
        JMenu menu = ResourceService.getInstance().getMenuByParentID(classId);
        
        if (menu == null)
            menu = new AxxMenu();
        else
        {   //lagg till separator fo det finns nagra items?
             if (menu.getPopupMenu().getComponentCount() > 0)
             { 
                resolveConditions(menu,enabled);
                boolean isVisible = false;
                for (int i = 0; i < menu.getPopupMenu().getComponentCount() && !isVisible; i++)
                {
                    Component c = menu.getPopupMenu().getComponent(i);
                    if (c.isVisible())
                        isVisible = true;  
                }  
                if (isVisible)
                    menu.insertSeparator(0); 
             }
        }
        
        menu.insert(createMenuItem(appContext.getAction(Up.class)),       0);
        menu.insert(createMenuItem(appContext.getAction(Refresh.class)),  1);

        setContextForMenu(menu);
        
        MenuMerger.getInstance().removeDoubleSeparators(menu);
        return menu.getPopupMenu();
    }    

    
    /**
     * Wraps the action in a new item and clears the icon and accelerator on the item, so the popup
     * shows plain text.
     */
    private JMenuItem createMenuItem(AxxAction action)
    {
        JMenuItem item = new JMenuItem(action);
        item.setIcon(null);
        item.setAccelerator(null);
        return item;
    }
    
    /**
     * Applies resource conditions recursively. Every AxxMenuItem's action is assumed to be a
     * CommandAction, since the first test casts without checking. An item whose condition equals
     * "alwaysEnabled" in any case is forced visible and enabled. Items whose action is disabled
     * are left untouched.
     */
    private void resolveConditions(JMenu menu,boolean enabled)
    {
        Component[] comps = menu.getMenuComponents();
        for (int i = 0; i < comps.length; i++)
        {
            if (comps[i] instanceof AxxMenuItem)
            {
                Action ca = ((AxxMenuItem)comps[i]).getAction();
                if (((CommandAction)ca).getCondition() != null && ((CommandAction)ca).getCondition().equalsIgnoreCase("alwaysEnabled"))
                {
                    comps[i].setEnabled(true);
                    comps[i].setVisible(true);
                }
                else if (ca.isEnabled() && ca instanceof CommandAction)
                {
                    // Visibility follows the item's condition; the item stays enabled only if it
                    // already was, the node is enabled, and its enable condition holds.
                    comps[i].setVisible( ConfigUtils.checkCondition(((CommandAction)ca).getCondition(), context));
                    comps[i].setEnabled(comps[i].isEnabled() & enabled & 
                                        ConfigUtils.checkCondition(((CommandAction)ca).getEnableCondition(), context));
                }
            }
            else if (comps[i] instanceof AxxMenu)
            {
                // A submenu is hidden when its condition fails and recursed into when shown. It is
                // disabled when no visible non-separator child remains, and also when the node
                // itself is disabled.
                AxxMenu m = (AxxMenu)comps[i];
                boolean vis = ConfigUtils.checkCondition(m.getCondition(), context);
                m.setVisible(vis);

                if (vis)
                    resolveConditions(m,enabled);

                if (!hasVisibleChildren(m))
                    m.setEnabled(false);

                comps[i].setEnabled(comps[i].isEnabled() & enabled );
            }
        }
    }

    /**
     * Separators don't count, so a submenu whose only visible children are separators counts as
     * having none.
     */
    private boolean hasVisibleChildren(AxxMenu menu)
    {
        JPopupMenu pm = menu.getPopupMenu();
        
        if (pm != null)
        {
            Component[] c = pm.getComponents();
            if (c != null)
            {
                for (int i = 0; i < c.length; i++)
                {
                    if (!(c[i] instanceof AxxSeparator))
                    {
                        if (c[i].isVisible())
                            return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Recurses into every JMenu, not only AxxMenu, so nested command items also read this panel's
     * context; the plain JMenuItems created for Up and Refresh are not AxxMenuItems and are
     * skipped.
     */
    private void setContextForMenu(JMenu menu)
    {
        Component[] comps = menu.getMenuComponents();
        for (int i = 0; i < comps.length; i++)
        {
            // Only set context for items in menu
            if (comps[i] instanceof AxxMenuItem)
            {
                Action ca = ((AxxMenuItem)comps[i]).getAction();
                if (ca instanceof CommandAction)
                    ((CommandAction)ca).setContextProvider(context);
            }
            else if (comps[i] instanceof JMenu)
                setContextForMenu((JMenu) comps[i]);
        }
    }

    /**
     * On every release, points selectedContext at the selected path before any popup is built. A
     * right-button release then shows the popup for the lead node's class, enabled according to
     * the GUIMOID's enabled flag, with address events ignored while the popup is visible.
     */
    void tree_mouseReleased(MouseEvent e)
    {
        MOIDPath path = getSelectedAddress();
        selectedContext.setMOIDPath(path);

        // Popup on button3 release
        if ((e.getModifiers()&InputEvent.BUTTON3_MASK)>0 && showPopup)
        {
            MOIDTreeNode node = (MOIDTreeNode) tree.getLastSelectedPathComponent();
            if (node != null)
            {
                MOID oi = (MOID)node.getMOID();
                boolean enabled = true;
                if (oi instanceof GUIMOID)
                    enabled = ((GUIMOID)oi).isEnabled();
                if (oi != null)
                {
                    JPopupMenu popup = createMenu(oi.getClassname(),enabled);
                    popup.addPopupMenuListener(new PopupMenuListener()
                    {
                        public void popupMenuCanceled(PopupMenuEvent pme)
                        {
                            ignoreAddressEvents = false;
                        }

                        public void popupMenuWillBecomeInvisible(PopupMenuEvent pme)
                        {
                            ignoreAddressEvents = false;
                        }

                        public void popupMenuWillBecomeVisible(PopupMenuEvent pme)
                        {
                            ignoreAddressEvents = true;
                        }
                    });
                    
                    popup.show(tree, e.getX(), e.getY());
                }
            }
        }
    }

    /**
     * Selects the row under the pointer on any button, so a right click acts on that row before
     * the popup is built on release. It then runs ManagementTree.SetActiveNE with the node's MOID.
     * A left press with no previous selection, or on the node already selected without the right
     * button, calls tree_valueChanged directly, because setting an unchanged path raises no
     * selection event. A press with any other button stops the short timer.
     */
    void tree_mousePressed(MouseEvent e)
    {
        TreePath tp = tree.getPathForLocation(e.getX(), e.getY()); // Gives path to current row
        if (tp != null)
        {
            TreePath oldPath = tree.getSelectionPath();
            tree.setSelectionPath(tp);

            MOIDTreeNode n = (MOIDTreeNode)tree.getLastSelectedPathComponent();  // Get selected node
            if (n != null)
            {
                MOID moid = (MOID)n.getMOID();
                // The MOID goes into the command through string concatenation inside single
                // quotes, so a null MOID appears as the text null.
                CommandManager.getInstance().execute("ManagementTree.SetActiveNE(moid:'"+moid+"')", context);
            }

            // Selection script executes on button1 (left-button) click
            if ((e.getModifiers() & MouseEvent.BUTTON1_MASK) != 0)
            {
                if (oldPath == null || (tp.getLastPathComponent() == oldPath.getLastPathComponent() && ((e.getModifiers() & MouseEvent.BUTTON3_MASK) == 0)))
                    tree_valueChanged(null);
            }
            else
                timer.stop();
        }
    }

    /**
     * Reloads only when the id differs from the last one, treating two nulls as equal; the
     * selection is cleared first so no old path points into the replaced tree. Calling
     * setTree("a") twice reloads once.
     */
    public void setTree(String id)
    {
        if (lastId == null ? id != null : !lastId.equals(id))
        {
            tree.setSelectionPath(null);
            model.setTree(id);
        }
        lastId = id;
    }

    /**
     * With the root hidden, the default is the root's first child; getChild(root, 0) is used
     * without checking, so the root must have at least one child.
     */
    public void setDefaultPath()
    {
        TreePath path = new TreePath(model.getRoot());
        if (!tree.isRootVisible())
        {
            Object ch = model.getChild(model.getRoot(), 0);
            path = path.pathByAddingChild(ch);
        }

        tree.expandPath(path);
        setSelected(path);
    }

    /**
     * The path must resolve in the model, since the result of getPathToAddress is dereferenced
     * without a null check.
     */
    public void refresh(MOIDPath path, boolean userRefresh)
    {
        if (userRefresh)
        {
           // Invalidating, collapsing and then expanding again fires treeExpanded, which queues a
           // fresh ExpandOp to reload the node's children. Without userRefresh nothing happens.
           model.invalidate((MOIDTreeNode)model.getPathToAddress(path, false).getLastPathComponent());
           tree.collapsePath(model.getPathToAddress(path, false));
           tree.expandPath(model.getPathToAddress(path, false));
        }
    }

    // ---- Listener calls -----------------------
    void tree_treeExpanded(TreeExpansionEvent e)
    {
        // Queues an ExpandOp for the expanded node on the panel's OpThread instead of working on
        // the event thread; re-expanding an already loaded node queues one too.
        TreePath tp = e.getPath(); // Gives path to expanded node
        MOIDTreeNode node = (MOIDTreeNode) tp.getLastPathComponent();
        thread.addOp(new ExpandOp(node,appContext,model));
    }

    void tree_treeCollapsed(TreeExpansionEvent e)
    {   // collapse all children of the node that was collapsed
        TreePath tp = e.getPath(); // Gives path to collapsed node
        MOIDTreeNode node = (MOIDTreeNode) tp.getLastPathComponent();

        model.close(node);
    }

    // ---- context_provider
    public String getContext(String id)
    {
        // Answers only ids starting with "selected.", in any case; the prefix is stripped and the
        // rest is passed to selectedContext. Other ids, or no selection, return null. For example,
        // Selected.label asks selectedContext for label.
        String res = null;
        MOIDTreeNode node = (MOIDTreeNode) tree.getLastSelectedPathComponent();
        if (node != null)
        {
            String lid = id.toLowerCase();
            if (lid.startsWith("selected."))
            {
                id = id.substring(id.indexOf('.') + 1);
                lid = id.toLowerCase();
                res = selectedContext.getContext(id);
            }
        }
        return res;
    }

    /**
     * Moves the selection to the parent of the selected path; on the root the parent is null,
     * which clears the selection.
     */
    public void goUp()
    {
        TreePath tp = tree.getSelectionPath();
        if (tp != null)
        {
            tp = tp.getParentPath();
            tree.setSelectionPath(tp);
            tree.scrollPathToVisible(tp);
        }
    }

    // ---- drag and drop support
    class TreeDragListener implements DragGestureListener, DragSourceListener
    {

        public void dragEnter(DragSourceDragEvent dsde)
        {
        }

        public void dragOver(DragSourceDragEvent dsde)
        {
        }

        public void dropActionChanged(DragSourceDragEvent dsde)
        {
        }

        public void dragExit(DragSourceEvent dse)
        {
            // Clears the drop highlight when the drag leaves.
            model.setHilightNode(null);
        }

        public void dragDropEnd(DragSourceDropEvent dsde)
        {
            if (dsde.getDropSuccess())
            {
            }
        }

        /**
         * Drags the lead selected node, which is not necessarily the node under the pointer. The
         * transferable carries that node's MOID path, and draggingPath keeps it for the rule
         * lookup in dragOver.
         */
        public void dragGestureRecognized(DragGestureEvent dge)
        {
            MOIDTreeNode node = (MOIDTreeNode) tree.getLastSelectedPathComponent();
            if (node != null)
            {
                MOIDPath path = ManagementTreePanel.this.getAddress(node);
                if (path != null)
                {
                    Transferable transferable = new MOIDTransferable(path);
                    dge.startDrag(null, transferable,this);
                    draggingPath = path;
                }
            }
        }
    }

    /**
     * A drop is allowed only where a resource "dnd" rule exists for the target node's class and
     * the dragged class, and the active user is authorized for that rule's featureid.
     */
    class TreeDropListener implements DropTargetListener
    {

        public void dragEnter(DropTargetDragEvent e)
        {
        }

        public void dropActionChanged(DropTargetDragEvent e)
        {
        }

        public void dragExit(DropTargetEvent e)
        {
        }

        /**
         * Re-checked on every pointer move. It highlights the hovered node and accepts a move only
         * when a rule exists and is authorized; otherwise it clears the highlight and rejects.
         * Until a drag has started in this panel, draggingPath is null and every position is
         * rejected.
         */
        public void dragOver(DropTargetDragEvent e)
        {
            Point p = e.getLocation();
            TreePath path = tree.getPathForLocation(p.x, p.y);
            if (path != null)
            {
                MOIDTreeNode moidNode = (MOIDTreeNode) path.getLastPathComponent();
                MOID dropMoid = (MOID) moidNode.getMOID();
                Env dropEnv = (dropMoid == null || draggingPath == null) ? null : getDropEnv(draggingPath.getLast().getClassname(), dropMoid.getClassname());
                if (dropEnv != null)
                {
                    String featureId = dropEnv.getString("featureid", null);
                    if (UserMgtUtil.getInstance().getActiveUser().isAuthorized(featureId))
                    {
                        model.setHilightNode(moidNode);
                        e.acceptDrag(DnDConstants.ACTION_MOVE);
                        return;
                    }                    
                }
            }
            model.setHilightNode(null);
            e.acceptDrag(DnDConstants.ACTION_NONE);
        }

        /**
         * Exposes the dragged and target MOIDs as dnd.from and dnd.to in this panel's context and
         * runs the rule's action command against it; the "dnd" entry stays in the context
         * afterwards. Exceptions are reported through appContext.error, and the highlight is
         * cleared at the end whether or not the drop ran.
         */
        public void drop(DropTargetDropEvent e)
        {
            Transferable trans = e.getTransferable();
            if (trans.isDataFlavorSupported(MOIDTransferable.moidFlavor))
            {
                try
                {
                    Point p = e.getLocation();
                    TreePath path = tree.getPathForLocation(p.x, p.y);
                    if (path != null)
                    {
                        MOIDTreeNode moidNode = (MOIDTreeNode) path.getLastPathComponent();
                        MOID dropMoid = (MOID) moidNode.getMOID();
                        MOID dragMoid = (MOID) trans.getTransferData(MOIDTransferable.moidFlavor);
                        Env dropEnv = getDropEnv(dragMoid.getClassname(), dropMoid.getClassname());
                        if (dropEnv != null)
                        {
                            String featureId = dropEnv.getString("featureid", null);
                            if (UserMgtUtil.getInstance().getActiveUser().isAuthorized(featureId))
                            {
                                e.acceptDrop(DnDConstants.ACTION_MOVE);
                                String dropAction = dropEnv.getString("action");
                                ContextStore dndContext = new ContextStore();
                                dndContext.addContext("from", new MOIDContext(dragMoid));
                                dndContext.addContext("to", new MOIDContext(dropMoid));
                                context.addContext("dnd", dndContext);
                                CommandManager.getInstance().execute(dropAction, context);
                                e.dropComplete(true);
                            }
                        }
                    }
                }
                catch (Exception ex)
                {
                    appContext.error("Failed drop!", ex);
                }
            }
            model.setHilightNode(null);
        }

        /**
         * Rules are keyed first by the drop class under the "dnd" resource, then by the drag class
         * within that entry; a missing level gives null, which forbids the drop.
         */
        private Env getDropEnv(String dragClass, String dropClass)
        {
            Env env = ResourceService.getInstance().getEnvByParentID("dnd", dropClass);
            if (env != null)
                return env.getEnv(dragClass);
            else
                return null;
        }
    }

    /**
     * Walks from the node at the path toward the root, starting with the node itself, and returns
     * the first MOID whose full class name equals moClass exactly. It returns null if the path
     * doesn't resolve, a node without a MOID is reached first, or nothing matches.
     */
    public MOID getParentMOID(MOIDPath path, String moClass)
    {
        MOID result = null;

        //get the tree path
        TreePath p = model.getPathToAddress(path, false);
        if(p != null)
        {
            //walk up to the nearest node of the given class
            MOIDTreeNode node = (MOIDTreeNode) p.getLastPathComponent();
            while(node != null)
            {
                //Check if node has the requested class
                MOID moid = node.getMOID();
                if(moid == null)
                    return result;
                String moidClass = moid.getClassname();
                if(moClass.equals(moidClass))
                {
                    result = moid;
                    break;
                }
                node = (MOIDTreeNode) node.getParent();
            }
        }
        return result;
    }


    /**
     * Climbs from the node at the path while each parent's MOID has the same resource id as the
     * starting MOID, and returns the highest one reached. For example, C(r1) under B(r1) under
     * A(r2) gives B; if the parent differs, the starting MOID itself is returned.
     */
    public MOID getRootOfSameResourceID(MOIDPath path)
    {
        MOID result = null;

        //get the tree path
        TreePath p = model.getPathToAddress(path,false);
        if(p != null)
        {
            //get root of the same resourceID as moid
            MOIDTreeNode node = (MOIDTreeNode) p.getLastPathComponent();
            MOID moid = node.getMOID();

            if(moid != null)
            {
                result = moid;
                RID rid   = moid.getResourceId();

                node = (MOIDTreeNode) node.getParent();
                while(node != null)
                {
                    //Check if root has same resourceid as moid
                    moid = node.getMOID();
                    if(moid == null || !rid.equals(moid.getResourceId()))
                        break;

                    result = moid;
                    node = (MOIDTreeNode) node.getParent();
                }
            }
        }
        return result;
    }
    /**
     * Removes the notification listener and both GUIMOID listeners; the op thread is only dropped
     * from this field, because its own clean-up was registered with appContext.
     */
    public void cleanUp()
    {
        NotificationHandler nh = MgtUtil.getInstance().getNotificationHandler();
        if (nh != null)
            nh.removeNotificationListener(handler);

        GUIMOIDContainer.getInstance().removeUpdateListener(this);
        GUIMOIDContainer.getInstance().removeUpdateListener(guiMoidListener);
        thread = null;
    }
    
    public IContextProvider getContextProvider()
    {
        // Returns the ContextStore rather than the panel, so callers see every registered
        // sub-context, including "selected" and "dnd".
        return context;
    }

    public void setSelected(TreePath p)
    {
        tree.setSelectionPath(p);
        tree.scrollPathToVisible(p);
    }

    public TreePath getRootPath()
    {
        // One-element path built from the root node's own getPath; the short timer compares the
        // selection with it to decide whether rootScript runs.
        return new TreePath(((MOIDTreeNode) model.getRoot()).getPath());
    }

    public ApplicationContext getApplicationContext()
    {
        return appContext;
    }

    /**
     * Fires nodeChanged for every node that shows the updated object, so a MOID that appears in
     * several places is repainted in each of them.
     */
    public void moidUpdate(GUIMOID moid)
    {
        ArrayList<MOIDTreeNode> list = model.getAllNodesWith(moid);
        if (list != null && list.size() > 0)
        {
            Iterator<MOIDTreeNode> i = list.iterator();
            while (i.hasNext())
            {
                MOIDTreeNode n = i.next();
                model.nodeChanged(n);
            }
        }
    }

    /**
     * Updates the field and the tree; refreshSelected reads the tree's setting when it enables Up.
     */
    public void setRootVisible(boolean visible)
    {
        rootVisible = visible;
        tree.setRootVisible(visible);
    }

    /**
     * Expanding a row adds rows below it, so the loop re-reads the row count on each pass and only
     * stops when row passes it; an index past the last row gives a null path, which expandPath
     * ignores.
     */
    public void expandAll()
    {
       int row = 0;
       while (tree.getRowCount()>=row)
          tree.expandRow(row++);
    }

    /**
     * Shares its lock with the add and remove methods, so the listener list does not change while
     * it is being iterated.
     */
    private synchronized void fireTreeSelection(MOID moid)
    {
        Iterator<ManagementTreeSelectionListener> i = treeSelectionListeners.iterator();
        while (i.hasNext())
        {
            ManagementTreeSelectionListener l = i.next();
            l.treeSelection(moid);
        }

    }

    public synchronized void addSelectionListener(ManagementTreeSelectionListener listener)
    {
        treeSelectionListeners.add(listener);
    }

    public synchronized void removeSelectionListener(ManagementTreeSelectionListener listener)
    {
        treeSelectionListeners.remove(listener);
    }

    /**
     * Resolves "selected.*" keys against the lead selected node. "parent(Class).x" climbs to the
     * nearest proper ancestor whose short class name matches; each leading "parent." climbs one
     * level. Either form returns "" when it reaches a node without a MOID or, for "parent.",
     * passes the top. label and address are answered directly; other keys load the MOID into this
     * context and defer to MOIDContext. For example, parent.parent.label gives the grandparent's
     * label.
     */
    private MOIDContext selectedContext = new MOIDContext()
    {
        @Override
        public String getContext(String id)
        {
            String res = null;
            MOIDTreeNode node = (MOIDTreeNode) tree.getLastSelectedPathComponent();
            if (node != null)
            {
                String lid = id.toLowerCase();
                // handle parents parents parents :-)

                if (lid.startsWith("parent("))
                {
                    String moidClass;
                    int endP = id.indexOf(')');
                    // Index 7 skips the seven characters of "parent("; the key after the first dot
                    // is kept, so parent(Shelf).name looks up name on the nearest ancestor whose
                    // short class is Shelf.
                    String classParam = id.substring(7, endP);
                    id = id.substring(id.indexOf('.') + 1);
                    do
                    {
                        node = (MOIDTreeNode) node.getParent();
                        MOID moid = node.getMOID();
                        if (moid == null)
                            return "";
                        moidClass = moid.getClassname();
                        // Only the part after the last dot of the class name is compared, so Class
                        // is given without its package.
                        moidClass = moidClass.substring(moidClass.lastIndexOf('.') + 1);
                    } while (!classParam.equals(moidClass));                    
                } else if (lid.startsWith("parent."))
                {
                    while (lid.startsWith("parent."))
                    {
                        id = id.substring(id.indexOf('.') + 1);
                        lid = id.toLowerCase();
                        node = (MOIDTreeNode) node.getParent();
                        if (node == null)
                            return "";
                    }
                }

                lid = id.toLowerCase();

                MOID moid = node.getMOID();
                if (lid.equals("label"))
                {
                    res = node.getLabel();
                } else if (lid.equals("address"))
                {
                    res = ManagementTreePanel.this.getAddress(node).toString();

                } else
                {
                    // The MOID comes from the node reached above, while the path is always the
                    // selection's.
                    setMOID(moid);
                    setMOIDPath(getSelectedAddress());
                    res = super.getContext(id);
                }
            }
            return res;
        }
    };

    /**
     * Returns false while the root has no children yet, which makes the polling thread in initTree
     * try again a second later.
     */
    public boolean expandFirstUnderRoot()
    {
        Object[] path = new Object[2];
        MOIDTreeNode node = (MOIDTreeNode) model.getRoot();
        if (node.getChildCount()>0)
        {
            path[0] = node;
            path[1] = node.getChildAt(0);
            TreePath p = new TreePath(path);
            tree.expandPath(p);
            tree.setSelectionPath(p);
            return true;
        }
        return false;
    }

    /**
     * An incomplete MOID is completed by querying the management service on the caller's thread
     * and taking the first match; with no match, a warning is logged and nothing changes. The full
     * path then comes from getPathV2, and a null path is ignored.
     */
    public void setSelectedMoid(MOID moid, boolean select)
    {
        if (!moid.isComplete())
        {
            // Try to resolve correct moid
            MOIDList l = MgtUtil.getInstance().getMgtService().queryMBeans(moid);
            if (l == null || l.size() <= 0)
            {
                appContext.warn("Incomplete MOID and unable to find any managed object resembling it: " + moid);
                return;
            }
            else
                moid = (MOID)l.get(0);
        }
        
        MOIDPath path = MgtUtil.getInstance().getPathV2(moid);
        if (path != null)
            setAddress(path, select);
    }

    /**
     * When the MOID appears at several nodes, only the first node found is expanded.
     */
    public void expand(MOID domain)
    {
       ArrayList<MOIDTreeNode> list = this.model.findNodes(domain);
       if (list!=null && list.size()>0)
       {
          MOIDTreeNode treeNode = list.get(0);
          tree.expandPath(new TreePath(treeNode.getPath()));
       }
    }

    /**
     * In craft mode, home is the root's first child, and nothing happens if the root has no
     * children; otherwise home is the root itself.
     */
    public void home()
    {
        if(MgtUtil.isCraft())
        {
            Object[] path = new Object[2];
            MOIDTreeNode node = (MOIDTreeNode) model.getRoot();
            if (node.getChildCount()>0)
            {
                path[0] = node;
                path[1] = node.getChildAt(0);
                TreePath p = new TreePath(path);
                setSelected(p);
            }
        }
        else
        {
            setSelected(getRootPath());
        }
    }
    
    /**
     * Even with discontiguous selection, the scripts, popup and getSelectedMOID use only the lead
     * node.
     */
    public void setAllowMultiSelect(boolean multi)
    {
        allowMulti = multi;
        if (multi)
            tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        else
            tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    }


    public boolean getRunSelectionScript()
    {
        return runSelectionScript;
    }

    public void setRunSelectionScript(boolean runScript)
    {
        this.runSelectionScript = runScript;
    }
    
    /**
     * Adds or removes addressListener only when the flag actually changes, so this method never
     * registers it twice; while no toolbar is known, only the flag is stored.
     */
    public void setShouldListenToAddressChanges(boolean addressListen)
    {
        if (navBar != null)
        {
            if (addressListen && !shouldListenToAddressChanges)
                navBar.addAddressChangeListener(addressListener);
            else if (!addressListen && shouldListenToAddressChanges)
                navBar.removeAddressChangeListener(addressListener);
        }
        
        shouldListenToAddressChanges = addressListen;
    }

    /**
     * Runs whenever the global AxxNavigationToolbar entry changes: it caches the current toolbar
     * and attaches addressListener if listening is wanted.
     */
    IContextChangeListener navigationListener = new IContextChangeListener()
    {
        public void contextChanged(ContextChangeEvent e)
        {
            ApplicationContext global = Desktop.getInstance().getApplicationContext();
            navBar = (AxxNavigationToolbar)global.get(AxxNavigationToolbar.class);
            if (navBar != null & shouldListenToAddressChanges)
                navBar.addAddressChangeListener(addressListener);
        }
    };
}
