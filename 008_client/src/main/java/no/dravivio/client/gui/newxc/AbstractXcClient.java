/*
 * Builds a window where the user picks an element and port in a search panel and views the result
 * in one of several typed content panels. initUI lays out the menus, toolbar, folders and a hidden
 * resource-usage panel in the status bar, then wires two listeners. When the search panel fires
 * with a type other than -1, the matching panel is shown and query() reloads it, queuing work on
 * opThread. When the content panel fires, the current panel's free list and its edit actions are
 * shown. initUI must run before query, setParams or updateResources, because those use the
 * searchPanel and resLabel it creates.
 */
package no.dravivio.client.gui.newxc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import no.dravivio.client.gui.AxxMenu;
import no.dravivio.client.gui.ContentFolder;
import no.dravivio.client.gui.ContentPanel;
import no.dravivio.client.gui.IContentObject;
import no.dravivio.client.gui.SplitPane;
import no.dravivio.client.gui.ToolbarContainer;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.newxc.cmd.AddLegAction;
import no.dravivio.client.gui.newxc.cmd.EoSUsageReportAction;
import no.dravivio.client.gui.newxc.cmd.PropertiesAction;
import no.dravivio.client.gui.newxc.cmd.SNCPAction;
import no.dravivio.client.gui.newxc.cmd.SetAAction;
import no.dravivio.client.gui.newxc.cmd.SetBAction;
import no.dravivio.client.gui.newxc.cmd.SetPAction;
import no.dravivio.client.gui.newxc.cmd.SwapAction;
import no.dravivio.client.gui.newxc.cmd.UnprotectAction;
import no.dravivio.client.gui.template.ContentWindow;
import no.dravivio.client.gui.template.IContentPanel;
import no.dravivio.client.gui.template.IEditOperations;
import no.dravivio.client.util.GUIMOID;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.Env;
import no.dravivio.common.IEnvParam;
import no.dravivio.common.Logger;
import no.dravivio.common.Operation;
import no.dravivio.common.lang.TranslationManager;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.im.common.xc.PortInfo;
import no.dravivio.im.common.xc.XCFabricMBean;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;

/**
 * @depend - - - no.dravivio.client.gui.newxc.AbstractXcPanel
 * @depend - - - no.dravivio.client.gui.newxc.XcSearchPanel
 */
public abstract class AbstractXcClient extends ContentWindow
        implements IEnvParam, IEditOperations {

    public static final Color UNMAPPED_COLOR = SystemColor.control;
    public static final String TYPE = "type";
    public static final String PORT = "Port";

    protected ContentFolder pluginFolder;
    protected ContentFolder searchFolder;
    protected ContentFolder freeFolder;

    protected XcSearchPanel searchPanel;

    /**
     * Holds AbstractXcPanel instances; getXcPanel(String) casts each element to that type.
     */
    protected ArrayList plugins = new ArrayList();

    private String title;
    private String desc;
    private String featureId;
    private SplitPane splitPane;
    /**
     * Base title captured from the first one-argument setTitle call; query() appends the element
     * label to it.
     */
    private String winTitle;
    /**
     * Shows the usage text; its parent is the resource panel, which updateResources shows or hides
     * as a whole.
     */
    private JLabel resLabel;
    private AxxMenu toolsMenu;

    public AbstractXcClient(String title, String desc,
                            String featureId) {
        // Title and description are translation keys; null is kept as null rather than looked up.
        this.title = title != null ? TranslationManager.getInstance().getString(title) : title;
        this.desc = desc != null ? TranslationManager.getInstance().getString(desc) : desc;
        this.featureId = featureId;
    }

    public void initUI(String[] flags) {
        super.initUI(flags);

        // The tools menu is inserted at position 2 of the menu bar, not appended.
        menuBar.add(toolsMenu = new AxxMenu("$TOOLS"), 2);
        toolsMenu.setMnemonic(AxxAction.getMnemonic("$TOOLS_MNEMONIC"));

        setLocation(100, 100);
        setSize(new Dimension(800, 600));

        searchPanel = new XcSearchPanel(title, desc, featureId, appContext);
        pluginFolder = new ContentFolder("$CONTENT");
        searchFolder = new ContentFolder("$SEARCH");
        freeFolder = new ContentFolder("$XcClient.SEARCH_AVAILABLE_TPS");

        addFolder(pluginFolder);
        addFolder(searchFolder);
        addFolder(freeFolder);

        searchFolder.addItem(searchPanel);

        // pluginFolder is added like the other folders and then removed from the content panel
        // right away.
        getContentPanel().removeFolder(pluginFolder);

        // remove the first view-menu item
        viewMenu.remove(0);

        // add sncp-action to edit-menu
        editMenu.addSeparator();
        editMenu.add(appContext.getAction(SNCPAction.class));

        toolsMenu.add(appContext.getAction(EoSUsageReportAction.class));

        MOID ne = searchPanel.getNe();
        // The report action follows the "eos_v2" feature of the selected element; with no element
        // it stays disabled. updateResources repeats this check after every query and save.
        if (ne != null && MgtUtil.getInstance().isFeatureEnabled(ne, "eos_v2")) {
            appContext.getAction(EoSUsageReportAction.class).setEnabled(true);
        } else {
            appContext.getAction(EoSUsageReportAction.class).setEnabled(false);
        }

        // Unless the environment flag is set, Properties starts disabled; query() enables it once
        // a port is loaded.
        if (!Env.getInstance().getBoolean("clients.preventNESelection")) {
            appContext.getAction(PropertiesAction.class).setEnabled(false);
        }

        // add listeners
        getContentPanel().addActionListener(new ActionListener() {
            // Fired by the content panel: moves the current panel's free list into the free
            // folder, makes it the active free list and shows only that panel's edit actions on
            // the toolbar.
            public void actionPerformed(ActionEvent e) {
                IXcPanel panel = getXcPanel();
                Component freeList = panel.getFreeComponent();
                freeFolder.addItem(freeList);

                // make free list active
                appContext.setActive(XcFreeList.class, freeList);

                AxxAction[] actions = panel.getActions();
                showActions(actions);
            }
        });

        searchPanel.addActionListener(new ActionListener() {
            // listen for port/ne actions, and display the xc-panel
            public void actionPerformed(ActionEvent e) {
                int type = searchPanel.getType();
                // A type of -1 means nothing is selected, so the view is left unchanged.
                if (type != -1) {
                    IContentPanel panel = getPanel(type);
                    getContentPanel().showComponent((IContentObject) panel);
                    // The title bar is hidden for types 2 and 12 and shown for every other type.
                    getContentPanel().setTitleVisible(type != 2 && type != 12);

                    query();

                    // Deferred with invokeLater so the folder switch runs after the current event
                    // and the panel change have been handled.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            getContentPanel().getContentBar().setCurrentFolder(1);
                        }
                    });
                }
            }
        });

        appContext.setActive(XcSearchPanel.class, searchPanel);

        // add toolbar-buttons
        toolbar.add(appContext.getAction(SetAAction.class), 10);
        toolbar.add(appContext.getAction(SetBAction.class), 11);
        toolbar.add(appContext.getAction(SetPAction.class), 12);
        toolbar.add(appContext.getAction(UnprotectAction.class), 13);
        toolbar.add(appContext.getAction(AddLegAction.class), 9);
        toolbar.add(appContext.getAction(SNCPAction.class));
        toolbar.add(appContext.getAction(SwapAction.class));

        // add edit-menu-items
        editMenu.add(appContext.getAction(AddLegAction.class), 4); // after add
        editMenu.add(appContext.getAction(SetAAction.class), 6);
        editMenu.add(appContext.getAction(SetBAction.class), 7);
        editMenu.add(appContext.getAction(SetPAction.class), 8);
        editMenu.add(appContext.getAction(UnprotectAction.class), 9);

        // Every editing action starts disabled; the write-access check and the line that follows
        // re-enable the ones allowed before any port is loaded.
        appContext.setActionEnabled(new String[]{
            "Stop", "Refresh", "Copy", "Paste", "Add",
            "Delete", "SetA", "SetB", "SetProtection", "Unprotect", "CellSelection",
            "Sncp", "AddLeg", "Swap"
        }, false);

        // Without the element's "write_access" feature, Commit, Add and Delete stay disabled;
        // query() repeats this check once a port has loaded.
        if (MgtUtil.getInstance().getMgtService().
                getFeature(ne, "write_access").isEnabled()) {
            appContext.setActionEnabled(new String[]{"Commit"}, true);
        } else {
            appContext.setActionEnabled(new String[]{"Commit", "Add", "Delete"}, false);
        }

        appContext.setActionEnabled(new String[]{"Refresh", "Paste"}, true);

        // put the content bar in a split pane on the left side
        ContentPanel panel = getContentPanel();
        // The content bar fills the top of a vertical split with nothing below it, and the split
        // replaces the content panel's left side.
        splitPane = new SplitPane(SplitPane.VERTICAL_SPLIT, panel.getContentBar(), null);
        splitPane.setAttachOpposite(true);

        panel.setLeftComponent(splitPane);

        resLabel = new JLabel(ResourceService.getInstance().getImage("16x16/Resource.gif"));
        // The widest expected text is set only to measure it, then fixed as the preferred size and
        // cleared, so the status-bar slot keeps its width when real values arrive.
        resLabel.setText("XXX% (XX of XX)");
        resLabel.setPreferredSize(resLabel.getPreferredSize());
        resLabel.setText("");
        resLabel.setHorizontalAlignment(SwingConstants.LEFT);

        JPanel resourcePanel = new JPanel(new BorderLayout());
        resourcePanel.add(new JLabel(" Resource Usage:  "), BorderLayout.WEST);
        resourcePanel.add(resLabel, BorderLayout.CENTER);
        resourcePanel.setToolTipText("The number of floating termination points used");
        // Stays hidden until updateResources finds the "axxmetro" feature on the selected element.
        resourcePanel.setVisible(false);

        statusBar.add("ResourceUsage", resourcePanel, 75);

    }

    // the user has selected a NE and/or port - if all is ok, query that port
    private void query() {

        // Returns without doing anything if the user declines to resolve unsaved changes; stop()
        // then halts any load still running before a new one starts.
        if (!askSaveChangesAll())
            return;

        stop();

        PortInfo portInfo = searchPanel.getPort();
        XCFabricMBean fabric = searchPanel.getFabric();

        // set the title to reflect the NE-name
        MOID ne = searchPanel.getNe();
        setTitle(winTitle, ne != null ? GUIMOID.getInstance(ne).getLabel() : null);

        // With both a fabric and a port selected the current panel is reloaded; if either is
        // missing, every panel is cleared instead.
        if (fabric != null && portInfo != null) {
            setCursor(Cursor.WAIT_CURSOR);

            appContext.getAction(PropertiesAction.class).setEnabled(true);

            appContext.setActionEnabled(new String[]{"Stop"}, true);

            // While loading, only Stop stays usable; the second queued operation below re-enables
            // the rest.
            appContext.setActionEnabled(new String[]{
                "Commit", "Refresh", "Copy", "Paste", "Add", "Delete", "CellSelection"
            }, false);
            setCursor(Cursor.WAIT_CURSOR);

            // update the resource-label
            opThread.addOp(new Operation() {
                public Object execute() {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            updateResources();
                        }
                    });
                    return SUCCESS;
                }
            });

            // clear all panels except the current one
            AbstractXcPanel current = getXcPanel();
            // Every panel returned by getPanels is cast to AbstractXcPanel, so all registered
            // panels must be of that type. Only the current panel keeps its data.
            IContentPanel[] panels = getPanels();
            for (int i = 0; i < panels.length; i++) {
                if (panels[i] != current) {
                    ((AbstractXcPanel) panels[i]).clear();
                }
            }

            // reopen/query port with new config
            getXcPanel().open(searchPanel, true);

            // Queued after open() is called; it restores the editing actions, clears Stop and the
            // wait cursor, and on the event thread refreshes resources and sets progress to 100
            // with the ready text.
            opThread.addOp(new Operation() {
                public Object execute() {
                    appContext.setActionEnabled(new String[]{
                        "Refresh", "Add", "CellSelection"
                    }, true);

                    // The write-access check here reads the element from the environment, not from
                    // the search panel.
                    MOID ne = (MOID) Env.getInstance().getObject("EQUIPMENT.MOID");
                    if (MgtUtil.getInstance().getMgtService().
                            getFeature(ne, "write_access").isEnabled()) {
                        appContext.setActionEnabled(new String[]{"Commit"}, true);
                    } else {
                        appContext.setActionEnabled(new String[]{"Add", "Delete", "Commit"}, false);
                    }

                    appContext.setActionEnabled(new String[]{"Stop"}, false);
                    setCursor(null);

                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            updateResources();

                            setStatusProgress(100);
                            setStatusText("$READY", 2);
                        }
                    });

                    return SUCCESS;
                }
            });
        } else {
            clear();
        }
    }

    public void cleanUp() {
        super.cleanUp();

        if (opThread != null) {
            // The op thread is ended after the superclass cleanup; a window whose opThread is null
            // skips this step.
            opThread.endThread();
        }
    }

    public Env getParams(Env env) {
        return env;
    }

    public void setParams(Env env) {
        // Nothing changes unless a port is given. The element always comes from the environment
        // and is pushed to the search panel only outside craft mode, while the type and port are
        // always set.
        String port = env.getString(PORT);
        String type = env.getString(TYPE);

        // the ne is always taken from the environment
        if (port != null) {

            MOID ne = (MOID) Env.getInstance().getObject("EQUIPMENT.MOID");

            if (!MgtUtil.isCraft()) {
                searchPanel.setNe(ne);
            }
            searchPanel.setType(type);
            searchPanel.setPort(MOID.createMOID(port));

        }
    }

    public AbstractXcPanel getXcPanel() {
        return (AbstractXcPanel) getContentPanel().getPanel();
    }

    protected AbstractXcPanel getXcPanel(String id) {
        if (id != null) {
            // Linear search of the plugins by plugin id; a null id or no match returns null.
            int num = plugins.size();
            for (int i = 0; i < num; i++) {
                AbstractXcPanel panel = (AbstractXcPanel) plugins.get(i);
                if (panel.getPluginId().equals(id))
                    return panel;
            }
        }
        return null;
    }

    protected MOID getSelectedNE() {
        return (MOID) Env.getInstance().getObject("EQUIPMENT.MOID");
    }

    private void showActions(AxxAction[] actions) {
        AxxAction aAction = appContext.getAction(SetAAction.class);
        AxxAction bAction = appContext.getAction(SetBAction.class);
        AxxAction pAction = appContext.getAction(SetPAction.class);
        AxxAction uAction = appContext.getAction(UnprotectAction.class);

        AxxAction lAction = appContext.getAction(AddLegAction.class);

        ToolbarContainer container = getToolbarContainer();
        // All five optional actions are hidden first, then only those the panel supplies are
        // shown. Any action not in the five stays visible either way.
        container.setActionVisible(aAction, false);
        container.setActionVisible(bAction, false);
        container.setActionVisible(pAction, false);
        container.setActionVisible(uAction, false);
        container.setActionVisible(lAction, false);
        for (int i = 0; i < actions.length; i++)
            container.setActionVisible(actions[i], true);
    }

    public void refresh() {
        // Same guard as query(): abort if the user declines to resolve unsaved changes. The panels
        // are then stopped and cleared before the search panel reloads.
        if (!askSaveChangesAll())
            return;

        stop();
        clear();
        searchPanel.refresh();
    }

    /**
     * Left empty so that no per-panel menu items are added.
     */
    protected void addPanelMenuItem(IContentPanel panel) {
    }

    // content panels properties
    public void setConfig(Env env) {
        super.setConfig(env);
        // The divider position is read from the saved config and defaults to 220 when the key is
        // absent.
        getContentPanel().setDividerLocation(env.getInt(
                "Contents.Divider", 220));
    }

    public void setTitle(String title) {
        // Only the first title set is kept as the base for the element-labelled titles that
        // query() builds.
        if (winTitle == null)
            winTitle = title;

        super.setTitle(title);
    }

    /**
     * Called on the event thread. It reads the element from the search panel and updates the
     * report action and the resource panel from that element's features.
     */
    private void updateResources() {
        MOID ne = searchPanel.getNe();

        if (ne != null && MgtUtil.getInstance().isFeatureEnabled(ne, "eos_v2")) {
            appContext.getAction(EoSUsageReportAction.class).setEnabled(true);
        } else {
            appContext.getAction(EoSUsageReportAction.class).setEnabled(false);
        }

        boolean visible = ne != null &&
                          MgtUtil.getInstance().isFeatureEnabled(ne,
                                  "axxmetro");

        resLabel.getParent().setVisible(visible);
        if (visible) {
            try {
                XCFabricMBean fabric = searchPanel.getFabric();

                AxxIterator iter = fabric.query(XCFabricMBean.TYPE_RESOURCE_USAGE,
                        null, null);

                // Only the first record of the resource-usage query is read.
                AttributeList list = (AttributeList) iter.next_n(1)[0];

                int total = list.getAttribute("Total").getIntValue();
                int used = list.getAttribute("Used").getIntValue();

                // Integer arithmetic, and the trailing multiply and divide by 100 leave the value
                // as it is. For example, used 37 and total 120 give 3700 / 120 = 30, shown as "30%
                // (37 of 120)". A total of zero throws, which the catch below handles.
                resLabel.setText("" + ((used * 100) / total) * 100 / 100 +
                        "% (" + used + " of " + total + ")");
            } catch (Throwable t) {
                // Any failure, including a missing fabric or an empty result, hides the resource
                // panel, logs the error and shows a dialog.
                String msg = "Unable to read resource usage";
                resLabel.getParent().setVisible(false);

                Logger.getLogger().error(msg, t);
                showErrorDialog(msg);
            }
        }
    }

    public void save() {
        super.save();

        // Queued after the superclass save so the usage figures are refreshed once that work has
        // been queued.
        opThread.addOp(new Operation() {
            public Object execute() {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        updateResources();
                    }
                });
                return SUCCESS;
            }
        });
    }

    /**
     * Returns the first panel whose type matches, or null if none does; every panel is cast to
     * AbstractXcPanel.
     */
    private AbstractXcPanel getPanel(int type) {
        IContentPanel[] panels = getPanels();
        for (int i = 0; i < panels.length; i++)
            if (((AbstractXcPanel) panels[i]).getType() == type) {
                return (AbstractXcPanel) panels[i];
            }

        return null;
    }
}
