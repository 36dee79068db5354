/*
 * Runs the topology editor window: a tree with trunk and link folders sits above a "Free Ports"
 * tree on the left, and the panel for the selected node sits above a problem table on the right.
 * Server notifications about created or deleted trunks and links set needrefresh and restart a
 * one-shot timer, which calls refresh(false) ten seconds after the last notification. A created
 * link also queues a background UpdateOperation, which reads the link's end ports and removes them
 * from the free-ports tree through synchronizeFreeList. save() runs on opThread with the saving
 * flag set, which makes the timer skip its refresh. It then refreshes itself if a notification
 * arrived in the meantime. initUI() must run first because it builds every component the other
 * methods use, and cleanUp() stops the timer and unregisters both listeners.
 */
package no.dravivio.client.appl.topologyeditor;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

import no.dravivio.client.appl.topologyeditor.cmd.DiscoveryAction;
import no.dravivio.client.appl.topologyeditor.cmd.FixAction;
import no.dravivio.client.appl.topologyeditor.cmd.ValidateLinkAction;
import no.dravivio.client.appl.topologyeditor.models.LinkTableModel;
import no.dravivio.client.appl.topologyeditor.models.TopologyTreeModel;
import no.dravivio.client.appl.topologyeditor.nodes.LinkFolderRenderer;
import no.dravivio.client.appl.topologyeditor.nodes.LinkFolderTreeNode;
import no.dravivio.client.appl.topologyeditor.nodes.NeTreeNode;
import no.dravivio.client.appl.topologyeditor.nodes.PortTreeNode;
import no.dravivio.client.appl.topologyeditor.nodes.PortTreeNodeRenderer;
import no.dravivio.client.appl.topologyeditor.nodes.TrunkFolderTreeNode;
import no.dravivio.client.appl.topologyeditor.nodes.TrunkRenderer;
import no.dravivio.client.appl.topologyeditor.nodes.TrunkTreeNode;
import no.dravivio.client.appl.topologyeditor.panels.BasePanel;
import no.dravivio.client.appl.topologyeditor.panels.LinkPanel;
import no.dravivio.client.appl.topologyeditor.panels.TrunkFolderPanel;
import no.dravivio.client.appl.topologyeditor.panels.TrunkPanel;
import no.dravivio.client.gui.AppOperation;
import no.dravivio.client.gui.AppThread;
import no.dravivio.client.gui.AxxScrollPane;
import no.dravivio.client.gui.AxxSeparator;
import no.dravivio.client.gui.AxxTree;
import no.dravivio.client.gui.ClosePane;
import no.dravivio.client.gui.SplitPane;
import no.dravivio.client.gui.addressing.Address;
import no.dravivio.client.gui.addressing.TreeNodeAddress;
import no.dravivio.client.gui.cmd.ClosePaneAction;
import no.dravivio.client.gui.renderers.CustomRenderer;
import no.dravivio.client.gui.renderers.MOIDRenderer;
import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.table.Comparators;
import no.dravivio.client.gui.template.IContentWindow;
import no.dravivio.client.gui.template.IDbOperations;
import no.dravivio.client.gui.template.IEditOperations;
import no.dravivio.client.gui.template.IPanel;
import no.dravivio.client.gui.template.IRefreshOperations;
import no.dravivio.client.gui.template.cmd.AddAction;
import no.dravivio.client.gui.template.cmd.CommitAction;
import no.dravivio.client.gui.template.cmd.CopyAction;
import no.dravivio.client.gui.template.cmd.DeleteAction;
import no.dravivio.client.gui.template.cmd.PasteAction;
import no.dravivio.client.gui.template.cmd.RefreshAction;
import no.dravivio.client.gui.template.fabric.FabricWindow;
import no.dravivio.client.gui.template.fabric.ItemEvent;
import no.dravivio.client.gui.template.fabric.cmd.SetAAction;
import no.dravivio.client.gui.template.fabric.cmd.SetZAction;
import no.dravivio.client.gui.tree.AxxTreeModel;
import no.dravivio.client.gui.tree.AxxTreeNode;
import no.dravivio.client.util.Filter;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.client.util.UserMgtUtil;
import no.dravivio.common.Env;
import no.dravivio.common.Operation;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxStringEnum;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationFilter;
import no.dravivio.mgt.notification.NotificationListener;
import no.dravivio.mgt.notification.SingleNotifListener;
import no.dravivio.mgt.notification.filter.MultiTypeFilter;

public class TopologyEditor extends FabricWindow implements IContentWindow, IRefreshOperations, IDbOperations, IEditOperations {

  /**
   * Compared with the link's Direction value: a bidirectional port is listed with usage "both"
   * when freed and dropped as a whole when taken, while other ports are tracked per end.
   */
  private static final int BIDIRECTIONAL = 1;

  public static final String LINK_REPOSITORY = "LinkModel";
  public static final Comparators COMPARATORS = new Comparators();

  private static final String DIVIDER = "TopologyEditor_Divider";
  private static final String PROBLEM_DIVIDER = "TopologyEditor_ProblemDivider";

  private TopologyTreeModel treeModel;
  private AxxTree tree;
  private LinkTableModel linkRepository;
  private ClosePane portsPane;
  private SplitPane splitPane;
  private SplitPane problemSplit;
  private PortTree portTree;
  private ProblemPanel problemPanel;
  /**
   * Background queue for UpdateOperation, so its sleep and attribute fetch stay off the event
   * thread; it is started at the end of initUI.
   */
  private AppThread updateFreeThread = new AppThread("UpdateThread", 1000);

  /**
   * A javax.swing.Timer repeats by default, but each notification handler switches it to one-shot
   * and restarts it, so a burst of notifications gives one refresh ten seconds after the last one.
   * A tick skipped because the window is hidden or saving leaves needrefresh true, and save() then
   * runs the refresh itself.
   */
  private Timer refreshTimer = new Timer(10000, new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      if (isVisible() && !saving) {
        refresh(false);
      }
    }
  });

  /**
   * The actions disableAllActions switches off on every focus change, before the focused component
   * enables the ones that apply to it.
   */
  private Class[] actions = new Class[]{DeleteAction.class, CopyAction.class, PasteAction.class, SetAAction.class, SetZAction.class};
  /**
   * Attached to both trees and to the tables of the three panels. When a table gains focus,
   * neither tree has it, so the else branch asks the current panel to enable its own operations.
   */
  private FocusListener focusListener = new FocusAdapter() {
    public void focusGained(FocusEvent e) {
      disableAllActions();
      if (tree.hasFocus()) {
        updateTreeOperations();
      } else if (portTree.hasFocus()) {
        portTree.updateOperations();
      } else {
        BasePanel panel = (BasePanel) getPanel();
        panel.updateOperations();
      }
    }
  };
  /**
   * True while the save operation runs on opThread; the timer reads it to skip refreshing in the
   * middle of a save.
   */
  private boolean saving = false;
  /**
   * Set by every notification handler and cleared at the start of refresh(boolean); save() checks
   * it to decide whether to refresh afterwards.
   */
  private boolean needrefresh = false;
  // Object creation (0) and deletion (1) notifications
  private NotificationFilter trunkFilter = new MultiTypeFilter(new int[]{0, 1});
  public static final String TRUNK_CLASS = "no.dravivio.im.tplgy.link.Trunk";

  /**
   * Registered with the same filter as linkReceiver, so both listeners see trunk and link events
   * and tell them apart only by the source's class name.
   */
  private NotificationListener trunkReceiver = new SingleNotifListener() {
    public void handleNotification(Notification notification, Object param) {
      int type = notification.getTypeId();
      MOID moid = (MOID) notification.getSource();
      if (moid == null || !moid.getClassname().equals(TRUNK_CLASS)) {
        return;
      }
      if (type == 1) {
        trunkRemoved(moid);
      } else if (type == 0) {
        trunkAdded(moid);
      }
    }
  };

  /**
   * Stopping before start makes a new notification push the pending refresh back by a full ten
   * seconds instead of leaving the earlier deadline.
   */
  private void trunkAdded(MOID moid) {
    refreshTimer.stop();
    refreshTimer.setRepeats(false);
    needrefresh = true;
    refreshTimer.start();
  }

  private void trunkRemoved(MOID moid) {
    refreshTimer.stop();
    refreshTimer.setRepeats(false);
    needrefresh = true;
    refreshTimer.start();
  }

  public static final String LINK_CLASS = "no.dravivio.im.tplgy.link.TopologyLink";

  private NotificationListener linkReceiver = new SingleNotifListener() {
    public void handleNotification(Notification notification, Object param) {
      int type = notification.getTypeId();
      MOID moid = (MOID) notification.getSource();
      if (moid == null || !moid.getClassname().equals(LINK_CLASS)) {
        return;
      }
      if (type == 1) {
        linkRemoved(moid);
      } else if (type == 0) {
        linkAdded(moid);
      }
    }

  };

  /**
   * Besides deferring the full refresh, queues an update so the new link's ports leave the free
   * list without waiting for it.
   */
  private void linkAdded(MOID moid) {
    updateFreeThread.addOp(new UpdateOperation(moid));
    refreshTimer.stop();
    refreshTimer.setRepeats(false);
    needrefresh = true;
    refreshTimer.start();
  }

  /**
   * Remembers when the link creation was seen, so execute() can hold off until at least 500 ms
   * have passed since then.
   */
  class UpdateOperation extends AppOperation {
    private long start;
    private MOID moid;

    public UpdateOperation(MOID moid) {
      this.moid = moid;
      start = System.currentTimeMillis();
    }

    public Object execute() {
      try {
        long now = System.currentTimeMillis();
        // Worked example: created at t=0 and executed at t=120 gives wait 380, so it sleeps 380
        // ms; executed at t=700 gives wait -200, so there is no sleep.
        long wait = 500 - (now - start);
        if (wait > 0) {
          try {
            Thread.sleep(wait);
          } catch (Exception ex) {
          }
        }
        // Fetches just the four attributes that synchronizeFreeList reads: both port MOIDs,
        // Direction and LayerRate.
        Filter filter = new Filter(0, new String[]{"APort", "ZPort", "Direction", "LayerRate"});
        Map data = MgtUtil.getInstance().getAttributes(moid, filter);
        AttributeList al = new AttributeList();
        // Copies the map into an AttributeList because synchronizeFreeList reads the event's user
        // data through getAttribute.
        for (Iterator i = data.keySet().iterator(); i.hasNext();) {
          String id = (String) i.next();
          al.add(id, data.get(id));
        }
        // Ports used by the new link are no longer free
        ItemEvent e = new ItemEvent(2, "APort", al);
        // Type 2 means "taken". It is sent once with APort and once with ZPort so both ends of the
        // link are removed from the free list.
        synchronizeFreeList(e);
        e = new ItemEvent(2, "ZPort", al);
        synchronizeFreeList(e);
        return AppOperation.SUCCESS;
      } catch (Exception e) {
        appContext.error("Unable get data from link.", e);
        return AppOperation.ERROR;
      }
    }
  }

  private void linkRemoved(MOID moid) {
    refreshTimer.stop();
    refreshTimer.setRepeats(false);
    needrefresh = true;
    refreshTimer.start();
  }

  /**
   * A user whose role is "Operator" gets a read-only window: the action list without Add and
   * Delete, and no discovery, validate or fix entries in the toolbar or edit menu.
   */
  public void initUI() {
    String role = UserMgtUtil.getInstance().getActiveUser().getRole();
    if (role != null && role.equals("Operator")) {
      setEditable(false);
    }
    initUI(isEditable() ? TopologyEditorApplicationContext.ACTIONS : TopologyEditorApplicationContext.NON_EDITABLE_ACTIONS);

    portTree = new PortTree(appContext);
    portsPane = new ClosePane("Free Ports", new AxxScrollPane(portTree));
    portsPane.getCloseButton().setVisible(false);

    // Assumes the tree pane sits inside a SplitPane. The tree pane is replaced by a vertical split
    // of tree over free ports, and the right side is wrapped so the problem table sits below the
    // panel area.
    SplitPane center = (SplitPane) closePane.getParent();
    splitPane = new SplitPane(SplitPane.VERTICAL_SPLIT, closePane, portsPane);
    center.setLeftComponent(splitPane);

    problemPanel = new ProblemPanel(appContext);
    appContext.addCleanUp(problemPanel);
    Component rightComp =  center.getRightComponent();
    problemSplit = new SplitPane(SplitPane.VERTICAL_SPLIT, rightComp, problemPanel);
    problemSplit.setAttachOpposite(true);
    center.setRightComponent(problemSplit);
    ClosePaneAction closePaneAction = new ClosePaneAction("Problem table", "Show or hide problem table", 'P', problemPanel);
    // The view-menu entry shows or hides the problem table, and its check mark starts from the
    // action's current toggle state.
    JCheckBoxMenuItem i = (JCheckBoxMenuItem) viewMenu.add(closePaneAction, 5);
    i.setSelected(closePaneAction.getToggleState());
    tree = getTree();
    setTitle("Topology Editor");
    setContentTitle("Topology");

    linkRepository = new LinkTableModel(appContext);
    appContext.add(LINK_REPOSITORY, linkRepository);

    if (isEditable()) {
      toolbar.add(new AxxSeparator(), 12);
      toolbar.add(appContext.getAction(DiscoveryAction.class), 13);
      toolbar.add(appContext.getAction(ValidateLinkAction.class), 14);
      toolbar.add(appContext.getAction(FixAction.class), 15);
    }
    treeModel = new TopologyTreeModel(appContext);
    tree.setModel(treeModel);
    CustomRenderer customRenderer = new CustomRenderer();
    customRenderer.addRenderer(TrunkTreeNode.class, new TrunkRenderer());
    customRenderer.addRenderer(LinkFolderTreeNode.class, new LinkFolderRenderer());
    tree.setCellRenderer(customRenderer);
    customRenderer = new CustomRenderer();
    MOIDRenderer moidRenderer = new MOIDRenderer();
    customRenderer.addRenderer(NeTreeNode.class, moidRenderer);
    customRenderer.addRenderer(PortTreeNode.class, new PortTreeNodeRenderer());
    portTree.setCellRenderer(customRenderer);
    // Panels are keyed by tree node class, so selecting a trunk folder, a trunk or the link folder
    // brings up the matching panel.
    addPanel(TrunkFolderTreeNode.class, new TrunkFolderPanel(appContext));
    addPanel(TrunkTreeNode.class, new TrunkPanel(appContext));
    addPanel(LinkFolderTreeNode.class, new LinkPanel(appContext));

    tree.installDefaultFocusListener();
    tree.addFocusListener(focusListener);
    portTree.installDefaultFocusListener();
    portTree.addFocusListener(focusListener);

    ((BasePanel) getPanel(TrunkFolderTreeNode.class)).getTable().addFocusListener(focusListener);
    ((BasePanel) getPanel(TrunkTreeNode.class)).getTable().addFocusListener(focusListener);
    ((BasePanel) getPanel(LinkFolderTreeNode.class)).getTable().addFocusListener(focusListener);

    // Registers this window, the tree model and the tree as the active implementations that other
    // components look up by type through appContext.
    appContext.setActive(IDbOperations.class, this);
    appContext.setActive(IRefreshOperations.class, this);
    appContext.setActive(TopologyTreeModel.class, treeModel);
    appContext.setActive(AxxTree.class, tree);

    tree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
      public void valueChanged(TreeSelectionEvent e) {
        updateTreeOperations();
      }
    });
    // Starts on the link folder. The focus request is queued with invokeLater so it runs after the
    // events already pending on the event thread.
    tree.setSelectedNode(treeModel.getLinkFolder());
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        tree.requestFocus();
      }
    });
    // Starts with every edit action off; the first focus event then enables what the focused
    // component allows.
    disableAllActions();
    appContext.getAction(AddAction.class).setEnabled(false);
    getViewMenu(viewMenu);

    if (isEditable()) {
      editMenu.add(appContext.getAction(DiscoveryAction.class), 8);
      editMenu.add(appContext.getAction(ValidateLinkAction.class), 9);
      editMenu.add(appContext.getAction(FixAction.class), 10);
      editMenu.add(new JPopupMenu.Separator(), 11);
    }
    // Both listeners share trunkFilter, which passes creation and deletion events, and the update
    // thread is started only after everything it touches has been built.
    MgtUtil.getInstance().getNotificationHandler().addNotificationListener(trunkReceiver, trunkFilter, null);
    MgtUtil.getInstance().getNotificationHandler().addNotificationListener(linkReceiver, trunkFilter, null);
    updateFreeThread.start();
  }

  /**
   * Stopping the timer first keeps a pending refresh from firing after the window is gone.
   */
  public void cleanUp() {
    refreshTimer.stop();
    MgtUtil.getInstance().getNotificationHandler().removeNotificationListener(trunkReceiver);
    MgtUtil.getInstance().getNotificationHandler().removeNotificationListener(linkReceiver);
    super.cleanUp();
  }

  /**
   * e.getElement() is "APort" or "ZPort". It is used both as the attribute key for the port's MOID
   * and as the usage name on a unidirectional port node. Type 1 frees a port and type 2 takes it.
   */
  public void synchronizeFreeList(ItemEvent e) {
    AxxTreeModel model = (AxxTreeModel) portTree.getModel();
    String port = e.getElement();
    AttributeList list = (AttributeList) e.getUserData();
    AxxEnum direction = (AxxEnum) list.getAttribute("Direction").getValue();
    AxxEnum sdhrate = (AxxEnum) list.getAttribute("LayerRate").getValue();
    MOID moid = (MOID) list.getAttribute(port).getValue();
    PortTreeNode node;
    switch (e.getType()) {
      case 1:
        // Port becomes free again
        MOID neMOID = MgtUtil.getInstance().getNe(moid);
        NeTreeNode neNode = (NeTreeNode) model.getNode(neMOID);
        // A freed port is added only under an NE node whose children are already loaded; an NE
        // that is not yet loaded gets the port when it loads its children.
        if (neNode != null && neNode.isCached()) {
          node = (PortTreeNode) model.getNode(moid);
          if (node == null) {
            if (direction.value() == BIDIRECTIONAL) {
              AxxStringEnum usage = new AxxStringEnum("no.dravivio.im.tplgy.link.PortAvailability");
              usage.setValue("both");
              node = new PortTreeNode(moid, usage, sdhrate);
            } else {
              node = new PortTreeNode(moid, port);
            }
            model.add(neNode, node);
          } else {
            // The port is already listed for its other end, so this only adds the freed end's
            // usage.
            node.addUsage(port);
          }
        }
        break;
      case 2:
        // Port is taken by a link
        node = (PortTreeNode) model.getNode(moid);
        if (node != null) {
          if (direction.value() == BIDIRECTIONAL) {
            model.removeNodeFromParent(node);
          } else {
            // Example: for a unidirectional link taking port P as its A end, P loses its "APort"
            // usage and stays listed while another usage remains.
            node.removePortUsage(port);
            if (node.isUnavailable()) {
              model.removeNodeFromParent(node);
            }
          }
        }
        break;

    }
  }

  /**
   * Queued on opThread. Commit and Refresh are disabled and saving is set for the whole run, and
   * both are restored after the try block whether the save succeeded or failed.
   */
  public void save() {
    opThread.addOp(new Operation() {
      public Object execute() {
        try {
          TopologyEditor.this.appContext.setActionEnabled(CommitAction.class, false);
          TopologyEditor.this.appContext.setActionEnabled(RefreshAction.class, false);
          saving = true;
          AxxTable table = ((BasePanel) getPanel(LinkFolderTreeNode.class)).getTable();
          // Ends any cell edit still open in the link table so the edited value is included in the
          // save.
          table.editingStopped(null);
          setCursor(Frame.WAIT_CURSOR);
          treeModel.save(TopologyEditor.this);
          tree.repaint();
          setStatusProgress(100);
          setStatusText("$READY");
          setCursor(null);
          // A notification that arrived before or during the save is honoured here: the timer is
          // cancelled and a full refresh, which asks about unsaved changes, is queued on the event
          // thread.
          if (needrefresh) {
            refreshTimer.stop();
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                refresh();
              }
            });
          }
        } catch (Exception ex) {
          TopologyEditor.this.log.error("Save failed!", ex);
          setStatusProgress(100);
          setStatusText("$READY");
          setCursor(null);
        }
        saving = false;
        TopologyEditor.this.appContext.setActionEnabled(CommitAction.class, true);
        TopologyEditor.this.appContext.setActionEnabled(RefreshAction.class, true);
        return null;
      }
    });

  }

  public void refresh() {
    refresh(true);
  }

  /**
   * Clears needrefresh before the unsaved-changes question, so if the user cancels, the pending
   * refresh is dropped. Next it saves the table layout, remembers the current address and selected
   * node, and clears the link repository and node data. After that it shows the link panel,
   * reloads trunks and restores the selection.
   */
  public void refresh(boolean askChanges) {
    needrefresh = false;
    if (askChanges && !askSaveChangesAll()) {
      return;
    }
    clear();
    ((BasePanel) getPanel()).saveTableSetup();
    Address address = getAddress();
    AxxTreeNode node = (AxxTreeNode) ((TreeNodeAddress) address).getTreeNode();
    LinkFolderTreeNode linkNode = treeModel.getLinkFolder();
    linkRepository.removeAll();
    treeModel.clearNodeData();
    IPanel panel = getPanel(LinkFolderTreeNode.class);
    setCurrent(null);
    setSource(linkNode);
    showPanel(panel);
    reloadTrunksIfNecessary();
    if (node instanceof TrunkFolderTreeNode || node instanceof LinkFolderTreeNode) {
      setAddress(address);
      tree.setSelectedNode(node);
    } else {
      // Any node other than the two folders is taken to be a trunk, found again by its MOID after
      // the reload.
      MOID moid = ((TrunkTreeNode) node).getMOID();
      boolean found = false;
      if (moid != null) {
        int i = 0;
        boolean tryAgain = true;
        TrunkTreeNode trunk = null;
        // Poll a few times for the trunk node to reappear after the reload
        do {
          try {
            Thread.sleep(100);
            trunk = treeModel.getTrunkFolder().getTrunkTreeNode(moid);
            // The loop stops when the trunk appears or after the pass where i is 5. That is at
            // most six passes of 100 ms, so the wait is at most 600 ms.
            if (i == 5 || trunk != null) {
              tryAgain = false;
            }
            i++;
          } catch (Exception ex) {
          }
        } while (tryAgain);
        if (trunk != null) {
          tree.setSelectedNode(trunk);
          found = true;
        }
      }
      if (!found) {
        // Falls back to the link folder when the trunk had no MOID or never reappeared.
        tree.setSelectedNode(linkNode);
      }
    }
    problemPanel.refresh(null);
  }

  /**
   * Collapses, reloads and re-expands the trunk folder only if it is open, so a collapsed folder
   * is not loaded here.
   */
  private void reloadTrunksIfNecessary() {
    TrunkFolderTreeNode folder = treeModel.getTrunkFolder();
    if (tree.getExpandedState(folder)) {
      tree.setExpandedState(folder, false);
      treeModel.reload(folder);
      tree.setExpandedState(folder, true);
    }
  }

  /**
   * Adds both divider positions to the saved configuration under their own keys.
   */
  public Env getConfig() {
    Env env = super.getConfig();
    env.set(DIVIDER, new Integer(splitPane.getDividerLocation()));
    env.set(PROBLEM_DIVIDER, new Integer(problemSplit.getDividerLocation()));
    return env;
  }

  public void setConfig(Env env) {
    super.setConfig(env);
    // Needs initUI to have built the split panes; a missing divider key falls back to 200.
    splitPane.setDividerLocation(env.getInt(DIVIDER, 200));
    problemSplit.setDividerLocation(env.getInt(PROBLEM_DIVIDER, 200));
    getPanel().pageWillBecomeInvisible();
  }

  public Object[] getSelectedFreeObjects() {
    return portTree.getSelectedNodes();
  }

  /**
   * From the tree, Add is always off and Delete is on only when a trunk node is selected.
   */
  private void updateTreeOperations() {
    AxxTreeNode node = (AxxTreeNode) tree.getSelectedNode();
    boolean enabled = node != null && node instanceof TrunkTreeNode;
    appContext.getAction(AddAction.class).setEnabled(false);
    appContext.getAction(DeleteAction.class).setEnabled(enabled);
  }

  public void add() {
    IPanel panel = getPanel();
    if (panel instanceof IEditOperations) {
      ((IEditOperations) panel).add();
    }
  }
  
  /**
   * With tree focus, deletes the selected trunk through the trunk folder panel, passing the node's
   * user object as a Map. This relies on Delete being enabled only when a trunk is selected;
   * otherwise the focused panel handles the delete.
   */
  public void delete() {
    if (tree.hasFocus()) {
      TrunkFolderPanel panel = (TrunkFolderPanel) getPanel(TrunkFolderTreeNode.class);
      TrunkTreeNode node = (TrunkTreeNode) tree.getSelectedNode();
      panel.delete((Map) node.getUserObject());
    } else {
      IPanel panel = getPanel();
      if (panel instanceof IEditOperations) {
        ((IEditOperations) panel).delete();
      }
    }
  }
  private void disableAllActions() {
    appContext.setActionEnabled(actions, false);
  }
}
