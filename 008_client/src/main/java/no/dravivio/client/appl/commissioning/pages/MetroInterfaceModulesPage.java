package no.dravivio.client.appl.commissioning.pages;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;
import java.util.Map;

import javax.swing.FocusManager;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import no.dravivio.client.gui.AxxGroupLabel;
import no.dravivio.client.gui.AxxScrollPane;
import no.dravivio.client.gui.AxxViewport;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.border.AxxFormBorder;
import no.dravivio.client.gui.forms.TabbedPaneUI;
import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.table.PropertyConstraint;
import no.dravivio.client.gui.table.TableManager;
import no.dravivio.client.gui.wfwizard.ActivityPage;
import no.dravivio.client.gui.wfwizard.WorkflowPage;
import no.dravivio.client.gui.wfwizard.WorkflowTableModel;
import no.dravivio.client.util.ConvUtil;
import no.dravivio.client.util.Filter;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.ICleanUp;
import no.dravivio.common.Logger;
import no.dravivio.common.OpThread;
import no.dravivio.common.Operation;
import no.dravivio.common.msg.EnvironmentException;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxStringEnum;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;

/**
 * MetroInterfaceModulesPage is a page that extends WorkflowPage to support setting of expected interface modules.
 * It shows one tab per traffic slot, each holding the ModuleInterfaces table of that slot, and sets its
 * properties on the ModuleInterfaces collection.
 */
public class MetroInterfaceModulesPage extends WorkflowPage implements ICleanUp {
    private static final Border BORDER = new EmptyBorder(10,10,10,10);
    private static final String EXPECTED = "ExpectedPortInterface";
    private static final String WAVELENGTH = "ExpectedWavelength"; 
    private static final Filter COLUMNS = new Filter(0, new String[]{"Id", EXPECTED, "InstalledInterfaceModule", WAVELENGTH});
    private static final String TABLE_ID = "MIM-InterfaceModules";
    
    /**
     * The tab control.
     */
    private JTabbedPane pane;
    
    /**
     * The panels keyed on tabs.
     */
    private HashMap panels = new HashMap();
    
    /**
     * Thread to execute provisioning operations.
     */
    OpThread opThread;

    /** the ID of the object cntext for which this table is common */
    private String context = null;
    
    /** application */
    private DesktopWindow app;
    
    /**
     * Gets the Id property for this wfwizard.
     * @return The Id property for this wfwizard.
     * @see no.dravivio.client.gui.wfwizard.WorkflowPage#getId()
     */
    public String getId() {
        return "INTERFACE_MODULE_SETUP_METRO";
    }
    
    /**
     * Gets the Icon property for this wfwizard.
     * @return The Icon property for this wfwizard.
     * @see no.dravivio.client.gui.wfwizard.WorkflowPage#getIcon()
     */
    public Icon getIcon() {
        return ResourceService.getInstance().getImage("64x64/EDGE.gif");
    }
    
    /**
     * Gets the SmallIcon property for this wfwizard.
     * @return The SmallIcon property for this wfwizard.
     * @see no.dravivio.client.gui.wfwizard.WorkflowPage#getSmallIcon()
     */
    public Icon getSmallIcon() {
        return ResourceService.getInstance().getImage("16x16/EDGE.gif");
    }
    
    /**
     * Gets the Name property for this wfwizard.
     * @return The Name property for this wfwizard.
     * @see no.dravivio.client.gui.wfwizard.WorkflowPage#getName()
     */
    public String getName() {
        return "Expected Interface Modules";
    }
    
    /**
     * Gets the Description property for this wfwizard.
     * @return The Description property for this wfwizard.
     * @see no.dravivio.client.gui.wfwizard.WorkflowPage#getDescription()
     */
    public String getDescription() {
        return "This step allows you to set up the plugable interface modules on the on the selected modules.";
    }

    /**
     * Gets the component view of this activity.
     * 
     * @return the component view of this activity.
     * @see no.dravivio.client.gui.wfwizard.WorkflowPage#getComponent()
     */
    public Component getComponent() {
        // The panel, tabbed pane and op thread are built only once; later calls return the same
        // panel. The op thread runs until cleanUp ends it.
        if (panel == null) {
            super.getComponent();
            JPanel center = new JPanel(new GridBagLayout());
            center.setOpaque(false);
            pane = new JTabbedPane();
            pane.setBackground(ActivityPage.BACKGROUND);
            pane.setUI(new TabbedPaneUI(AxxFormBorder.BORDER_COLOR, ActivityPage.BACKGROUND));
            center.add(pane,new GridBagConstraints(0,1,1,1,1.0,1.0,GridBagConstraints.NORTHWEST,GridBagConstraints.BOTH,new Insets(25,0,0,0),0,0));
            addCenter(center);
            opThread = new OpThread(getClass().getName(), 4);
            opThread.start();
            
            /* add change listener to tabbed pane */
            pane.addChangeListener(new ChangeListener() {
                private Tab lastTab = null;

                public void stateChanged(ChangeEvent e) {
                    /* get selected tab component */
                    Tab tab = (Tab) pane.getSelectedComponent();
                    if (lastTab != null) {
                        // The settings of the tab being left are stored before the new tab reads
                        // its own. All tabs share TABLE_ID, so column settings changed on one tab
                        // carry over to the next.
                        lastTab.storeTableSettings();
                    }
                    if (tab != null) {
                        Object panel = panels.get(tab);
                        // The selected tab's id becomes the object context that getComponent
                        // passes to the table model and to the re-read and expected-mode
                        // operations.
                        context = tab.getId();
                        if (lastTab != null) {
                            /* clear focus manager cache. Note that this is done on the last before adding the component 
                             * calling 'lastTab.getComponent(String)'.  */
                            FocusManager.getCurrentKeyboardFocusManager().upFocusCycle(lastTab.table);
                        }
                        
                        /* see if the tab has been activated yet */
                        if (panel == null) {
                            Component comp = tab.getComponent(context);
                            // Storing the tab as its own value marks it as built, so its table is
                            // created and added to the tab only on the first selection, however
                            // often the tab is reselected.
                            panels.put(tab,tab);                    
                            tab.add(comp, BorderLayout.CENTER);
                            tab.revalidate();
                        }
                        // Settings are read on every selection, not just the first, so the tab
                        // picks up what the previous tab stored.
                        tab.readTableSettings();
                        lastTab = tab;
                    }
                }
            });
        }
        return panel;
    }
    
    /**
     * Called upon become visible to allow activation code to be run.
     * @see no.dravivio.client.gui.wfwizard.WorkflowPage#pageWillBecomeVisible()
     */
    public void pageWillBecomeVisible() {
        if (!isCached()) {
            app = getApplicationContext().getDesktopWindow();
            app.setCursor(Cursor.WAIT_CURSOR);
            // TRAFFICSLOTS must be set before the page becomes visible. Each id gives one tab, in
            // array order, and serves both as the tab title and as that tab's context.
            String[] ids = (String[]) get("TRAFFICSLOTS");
            Tab[] tabs = new Tab[ids.length];
            for (int i=0; i<tabs.length; i++) {
                tabs[i] = new Tab(ids[i]);
                // A null value means the tab's table is not built yet; the change listener builds
                // it on first selection. Keys are Tab instances, so tabs created after
                // setCached(false) clears the map always start unbuilt.
                panels.put(tabs[i], null);
            }
            // Tabs are added later on the event thread. setCached(true) runs first, so a second
            // call before then does not create the tabs again.
            SwingUtilities.invokeLater(new TabRunnable(ids, tabs));
            setCached(true);
        }
    }    
    
    /**
     * Sets the cached state; when cleared, the tabs are removed and the module interfaces are cleared.
     * @see no.dravivio.client.gui.wfwizard.WorkflowPage#setCached(boolean)
     */
    public void setCached(boolean cached) {
        super.setCached(cached);
        // pane is null until getComponent has run, and then there is nothing to remove. Clearing
        // drops every tab and its built state and clears ModuleInterfaces, so the next
        // pageWillBecomeVisible rebuilds the tabs from TRAFFICSLOTS.
        if (!cached && pane != null) {
            if (pane.getTabCount() > 0) {
                pane.removeAll();
            }
            panels.clear();
            set("CLEAR_VALUE", "ModuleInterfaces");
        }
    }
    
    /**
     * Clean up method.
     */
    public void cleanUp() {
        if (opThread != null) {
            opThread.endThread();
        }        
    }
    
    /**
     * Swing Runnable.
     */
    private class TabRunnable implements Runnable {
        String[] ids;
        Tab[] tabs;
        public TabRunnable(String[] ids, Tab[] tabs) {
            this.ids = ids;
            this.tabs = tabs;
        }
        public void run() {
            for (int i=0; i<tabs.length; i++) {
                pane.addTab(ids[i], tabs[i]);
            }
            if (pane.getSelectedIndex() != -1) {
                pane.setSelectedIndex(0);
            }
        }
    }
    
    /**
     * Tab class.
     */
    class Tab extends JPanel {
        /**
         * The center panel.
         */
        private JPanel center;

        /**
         * The Id of the context.
         */
        private String id;
        
        /**
         * The model.
         */
        private WorkflowTableModel model;
        
        /**
         * The table.
         */
        private AxxTable table;
        
        /**
         * The thread to fetch the table data and the expected mode from context.
         */
        private OpThread tabThread;
        
        /**
         * The group label.
         */
        private String groupLabel = "Port Interface Settings for ... (loading) ";
        private AxxGroupLabel portLabel;
        
        /**
         * Constructs a Tab instance.
         * @param id the Id of the context.
         */
        public Tab(String id) {
            super(new BorderLayout());
            this.id = id;
            setOpaque(true);
            setBackground(ActivityPage.BACKGROUND);
            setBorder(BORDER);
        }

        /**
         * Gets Id property.
         * @return Returns the id.
         */
        public String getId() {
            return id;
        }     
        
        /**
         * Gets the panel.
         * @param context the context.
         * @return the panel.
         */
        public Component getComponent(final String context) {
            // The table, label and panel are built once per tab; later calls return the same
            // panel.
            if (center == null) {
                if (tabThread != null) {
                    tabThread.endThread();
                } else {
                    // The thread name includes the context, so each tab's thread can be told
                    // apart.
                    tabThread = new OpThread("TabThread" + context,  10);
                    tabThread.start();
                }
                portLabel = new AxxGroupLabel(groupLabel);
                model = new WorkflowTableModel(mgr, "ModuleInterfaces", COLUMNS) {
                    AxxIterator iterator = null;
                    /**
                     * Method that sets the value at the cell specified by columnId and row
                     * for later access with all the values from that row. 
                     * @param value the value.
                     * @param columnId the column Id.
                     * @param row the row.
                     */
                    public void setValue(Object value, String columnId, int row) {
                        // Writes straight to the superclass, bypassing the EXPECTED check below,
                        // so writing the wavelength back does not queue another re-read.
                        super.setValueAt(value, columnId, row);
                    }
                    
                    /**
                     * Set the value on the specified row and the column with the specified id.
                     * @param value the value to set.
                     * @param columnId the column Id.
                     * @param row the row.
                     */
                    public boolean setValueAt(Object value, final String columnId,final int row) {
                        boolean set = super.setValueAt(value,columnId,row);
                        // Only an enum value in the expected-interface column queues a re-read.
                        // Edits to other columns, and non-enum values, only set the cell.
                        if (columnId.equals(EXPECTED) && 
                            (value instanceof AxxEnum || value instanceof AxxStringEnum)) {
                            /* re-read the row from the module interfaces to update its expected wavelength */
                            opThread.addOp(new Operation() {
                                public Object execute() {
                                    try {
                                        iterator = (AxxIterator) mgr.get(context, "ModuleInterfaces");
                                    } catch (Throwable t) {
                                        Logger.getLogger().error("Could not get Module Interface table iterator",t);
                                        return null;
                                    }
                                    
                                    // The edited row is matched by the MOID in its Id column. Rows
                                    // are read in batches of 10, and the whole collection is
                                    // scanned with no early exit.
                                    MOID id = (MOID) getValueAt(row, getColumnIndex("Id"));
                                    while (iterator.hasNext()) {
                                        Object[] array = iterator.next_n(10);
                                        for (int i=0; i< array.length; i++) {
                                            String[] names = ((AttributeList)array[i]).getNames();
                                            Attribute att = ((AttributeList)array[i]).getAttribute("Id");
                                            MOID id2 = (MOID) att.getValue();
                                            if (id.equals(id2)) {
                                                // If the matching row has no ExpectedWavelength
                                                // attribute, the cell is set to null rather than
                                                // keeping the previous wavelength.
                                                if (Tab.this.contains(names, WAVELENGTH)) {
                                                    for (int j=0; j<names.length; j++) {
                                                        if (names[j].equals(WAVELENGTH)) {
                                                            Object att2 = ((AttributeList)array[i]).getAttribute(names[j]).getValue();
                                                            setValue(att2,names[j],row);
                                                        }
                                                    }
                                                } else {
                                                    setValue(null,WAVELENGTH,row);
                                                }
                                            }
                                        }
                                    }
                                    return null;
                                }
                            });                        
                        }
                        return set;
                    }                    
                };
                model.setContext(context);
                table = new AxxTable(model);
                table.installDefaultCells();
                table.setAlternateBackground(true);
                table.setAlternateForeground(true);
                table.setEditable(true);
                /* get the table constraints (if any) */
                try {
                    MOID ne = (MOID) get("NE");
                    // Constraints are those of the PortInterfaceSettings class on the resource of
                    // the NE stored in the wizard.
                    Map map = MgtUtil.getInstance().getConstraints(new MOID("no.dravivio.im.AXXMETRO.shelf.PortInterfaceSettings", null, ne.getResourceId()));
                    // The wavelength column's constraint replaces whatever the fetched map holds
                    // for it. If fetching fails, the error is only logged and no constraints are
                    // set.
                    map.put(WAVELENGTH, new PropertyConstraint(null, null, true, false, false, false));
                    table.setConstraints(map);
                } catch (Exception e) {
                    Logger.getLogger().error("Could not get table constraint for Interface modules", e);
                }
                AxxScrollPane scrollPane = new AxxScrollPane(table);
                scrollPane.setPreferredSize(new Dimension(50,50));
                scrollPane.setBorder(new AxxFormBorder());
                center = new JPanel(new GridBagLayout());
                center.setBackground(ActivityPage.BACKGROUND);
                center.add(portLabel,new GridBagConstraints(0,0,4,1,1.0,0.0,GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL,new Insets(5,0,0,0),0,0));
                center.add(scrollPane, new GridBagConstraints(0,1,4,1,1.0,1.0,GridBagConstraints.NORTHWEST,GridBagConstraints.BOTH,new Insets(5,0,0,0),0,0));
                // The waiting text and cursor stay until the fetch operation's finally block
                // resets them on the event thread, whether or not the fetch succeeded.
                table.setViewText(AxxViewport.WAITTEXT);
                app.setCursor(Cursor.WAIT_CURSOR);
                tabThread.addOp(new Operation() {
                    public Object execute() {
                        try {
                            model.fetch();
                        } catch (Throwable t) {
                            String msg = "Could not fetch interface module data for " + context;
                            Logger.getLogger().error(msg, new EnvironmentException(msg, t));
                        } finally {
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    app.setCursor(null);
                                    // The view text is an empty string when rows were fetched and
                                    // null when none were.
                                    table.setViewText(model.getRowCount() > 0 ? "" : null);
                                }
                            });
                        }
                        return null;
                    }
                });

                /* get expected mode */
                tabThread.addOp(new Operation() {
                    public Object execute() {
                        try {
                            AxxEnum exp = (AxxEnum) get(context, "ExpectedMode");
                            if (exp != null) {
                                // Any '*' in the expected mode label is shown as a space. If no
                                // mode is returned, the loading label text is kept.
                                groupLabel = "Port Interface Settings for " + exp.getLabel().replace('*', ' ');
                            }
                            portLabel.setText(groupLabel);
                        } catch (Throwable t) {
                            String msg = "Failed fetching expected module label for Interface Module Page";
                            Logger.getLogger().error(msg, new EnvironmentException(msg, t));
                        } finally {
                            // This is the last operation queued on the tab thread, so the thread
                            // is ended here whether or not the mode was read.
                            tabThread.endThread();
                        }
                        return null;
                    }
                });
            }
            return center;
        }
        
        /**
         * Method used to check if this array of attribute names contains a String element.
         * @param array String[] array of names.
         * @param string the String entry.
         * @return if it is found.
         */
        public boolean contains(String[] array, String string) {
            // An exact, case-sensitive match; an empty array gives false.
            for (int i=0; i<array.length; i++) {
                if (array[i].equals(string)) {
                    return true;
                }
            }
            return false;
        }
        
        /**
         * Read table settings.
         */
        private void readTableSettings() {
            try {
                if (table != null) {
                    // Does nothing until this tab's table has been built.
                    TableManager.getInstance().readTableSettings(TABLE_ID, ConvUtil.toArrayList(COLUMNS), table, true);
                }
            } catch (Throwable t) {
                String msg = "Failed reading table settings";
                Logger.getLogger().error(msg, new EnvironmentException(msg, t));
            }
        }
        
        /**
         * Store table settings.
         */
        private void storeTableSettings() {
            try {
                TableManager.getInstance().storeTableSettings(TABLE_ID, table, true);
            } catch (Throwable t) {
                String msg = "Failed reading table settings";
                Logger.getLogger().error(msg, new EnvironmentException(msg, t));
            }
        }
    }
}
