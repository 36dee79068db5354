/*
 * A wizard page for OSPF routing settings: an enable check box, a router id field, and two
 * editable tables for OSPF areas and OSPF interfaces, each bound to the page's mgr under its own
 * key. getComponent builds the layout and the column filters once, and both visibility callbacks
 * rely on the tables and filters it creates, so it must run first. While the page is not cached,
 * pageWillBecomeVisible narrows each table's columns to the constraints of the managed object
 * found by alias for the selected MOID. It then queues a data fetch on a lazily started OpThread
 * and reapplies saved column settings on the Swing thread. Leaving the page commits open cell
 * edits and stores both table layouts, and cleanUp ends the worker thread.
 */
package no.dravivio.client.appl.mcn.pages;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import no.dravivio.bs.BSLookup;
import no.dravivio.client.gui.AxxGroupLabel;
import no.dravivio.client.gui.forms.AxxFormTable;
import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.table.TableManager;
import no.dravivio.client.gui.wfwizard.WorkflowPage;
import no.dravivio.client.gui.wfwizard.WorkflowTableModel;
import no.dravivio.client.gui.wfwizard.comps.WorkflowCheckBox;
import no.dravivio.client.gui.wfwizard.comps.WorkflowTextfield;
import no.dravivio.client.util.ConvUtil;
import no.dravivio.client.util.Filter;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.ICleanUp;
import no.dravivio.common.Logger;
import no.dravivio.common.OpThread;
import no.dravivio.common.Operation;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.IPAddress;
import no.dravivio.mgt.MOID;

public class OSPFSettingsPage extends WorkflowPage implements ICleanUp
{
    /**
     * Key for the area table's stored column settings in TableManager; the area model itself uses
     * the key "OSPFTABLE".
     */
    private static final String OSPF = "AV-OSPFArea";
    /**
     * Stays null until getComponent calls getAreaFilter; pageWillBecomeVisible and the queued
     * fetch read it.
     */
    private Filter OSPF_COLUMNS;

    private static final String OSPF_INTERFACE = "AV-OSPFInterface";
    private Filter OSPF_INTERFACE_COLUMNS;
    private static final int IP_COLS = 12;
    /**
     * Created on the first uncached visit and reused afterwards; it stays null if the page is
     * never shown.
     */
    private OpThread opThread;
    private WorkflowCheckBox ospf;
    private WorkflowTableModel ospfModel;
    private AxxTable ospfTable;
    private WorkflowTableModel ospfInterfaceModel;
    private AxxTable ospfInterfaceTable;
    protected WorkflowTextfield routerId;

    
    /**
     * Safe to call before the page was ever shown, because the thread only exists after the first
     * uncached visit.
     */
    public void cleanUp()
    {
        if (opThread != null) opThread.endThread();
    }


    /**
     * Called once from getComponent, so an override changes which area columns the table and its
     * stored settings use.
     */
    protected Filter getAreaFilter()
    {
        return new Filter(0, new String[] {"Id", "AreaId", "ImportAsExternal", "Metric"});
    }

    protected Filter getInterfaceFilter()
    {
        return new Filter(0, new String[] {"Id", "AreaId", "InterfaceIpAddress", "OspfEnable", "InterfaceState", "Priority"});
    }

    public Component getComponent()
    {
        // Builds the content only while panel is null, so later calls return the same widgets and
        // filters.
        if (panel == null)
        {
            super.getComponent();
            
            // The filters are taken here rather than at construction, so the overridable
            // getAreaFilter and getInterfaceFilter decide the columns.
            OSPF_COLUMNS = getAreaFilter();
            OSPF_INTERFACE_COLUMNS = getInterfaceFilter();
            
            JPanel center = new JPanel(new GridBagLayout());
            center.setOpaque(false);

            AxxFormTable form = new AxxFormTable();
            ospfTable = form.getTable();
            // The model starts with the full area column list, and pageWillBecomeVisible later
            // swaps in the narrowed filter.
            ospfTable.setModel(ospfModel = new WorkflowTableModel(this.mgr, "OSPFTABLE", OSPF_COLUMNS));
            ospfTable.installDefaultCells();
            ospfTable.setAlternateForeground(true);

            AxxFormTable form3 = new AxxFormTable();
            // Hiding this form's panel also decides which insets the interface table gets below.
            form3.setPanelVisible(false);
            ospfInterfaceTable = form3.getTable();
            ospfInterfaceTable.setModel(ospfInterfaceModel = new WorkflowTableModel(this.mgr, "OSPFINTERFACE", OSPF_INTERFACE_COLUMNS));
            ospfInterfaceTable.installDefaultCells();
            ospfInterfaceTable.setAlternateForeground(true);

            // Row 2:
            JLabel routerLabel = new JLabel("Router Id");
            routerId = new WorkflowTextfield(this.mgr, IPAddress.class, "ROUTERID", IP_COLS);
            
            AxxGroupLabel ospfGroupLabel = new AxxGroupLabel("General Configuration");
            
            ospf = new WorkflowCheckBox(this.mgr, AxxEnum.class, "OSPF", "Enable Open Shortest Path First (OSPF) router");

            center.add(ospfGroupLabel,   new GridBagConstraints(0, 0, 2, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));  
            center.add(ospf, new GridBagConstraints(0, 1, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
            center.add(routerLabel, new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));    
            center.add(routerId,    new GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));  

            // Row 3:
            
            AxxGroupLabel label = new AxxGroupLabel("OSPF Area");
            center.add(label,   new GridBagConstraints(0, 3, 2, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(25, 0, 5, 0), 0, 0));  
            
            // Extra vertical height is split between the two tables by their weights, 0.3 for
            // areas against 0.7 for interfaces, so the interface table takes 70 percent.
            double h3 = 0.3;
            
            center.add(form, new GridBagConstraints(0, 4, 2, 1, 1, h3, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            
            double w4 = 1;
            double h4 = 0.7;

            Insets insets;
            // Picks the interface table's insets from whether its form panel is shown; the panel
            // was hidden when the form was created.
            if (form3.isPanelVisible())
                insets = new Insets(0, 0, 0, 0);
            else
                insets = new Insets(0, 0, 0, 34);

            AxxGroupLabel label2 = new AxxGroupLabel("OSPF Interface");
            center.add(label2, new GridBagConstraints(0, 5, 2, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(25, 0, 5, 0), 0, 0));
            center.add(form3,     new GridBagConstraints(0, 6, 2, 1, w4, h4, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, insets, 0, 0));
            
            addCenter(center);
        }
        return panel;
    }

    public String getDescription()
    {
        return "This step allows you to configure the OSPF routing for the management network";
    }

    public Icon getIcon()
    {
        return ResourceService.getInstance().getImage("large/IP.gif");
    }

    public String getId()
    {
        return "OSPF_SETTINGS";
    }

    public String getName()
    {
        return "OSPF Settings";
    }

    public Icon getSmallIcon()
    {
        return ResourceService.getInstance().getImage("hw/IP2.gif");
    }
    

    /**
     * Ending any active cell edit first puts typed but uncommitted values into the models before
     * the layouts are stored under the OSPF keys.
     */
    public void pageWillBecomeInvisible()
    {
        // Make sure table edits are commited before saving layout
        ospfTable.editingStopped(null);
        ospfInterfaceTable.editingStopped(null);
        
        TableManager.getInstance().storeTableSettings(OSPF, ospfTable, true);
        TableManager.getInstance().storeTableSettings(OSPF_INTERFACE, ospfInterfaceTable, true);
    } 
    
    
    public void pageWillBecomeVisible()
    {
        // The constraint lookup and fetch run only on the first visit or after the cache flag is
        // cleared, and the flag is set again at the end.
        if (!isCached())
        {
            // Force get of table constraints of ospf
            try
            {
                // If the context holds no MOID, the exception is caught below and only logged, and
                // the fetch is still queued.
                MOID moid = (MOID)getApplicationContext().get(MOID.class);
                
                MOID m = BSLookup.getMBeanByAlias("OSPF_INTERFACE", moid.getResourceId());
                // The constraints come from the interface managed object and are narrowed to the
                // columns in OSPF_INTERFACE_COLUMNS; the stored settings are read with this list
                // before the table and model receive the same filter.
                Filter f = new Filter(0, MgtUtil.getInstance().getConstraints(m));
                f.retainAll(OSPF_INTERFACE_COLUMNS);
                
                TableManager.getInstance().readTableSettings(OSPF_INTERFACE, ConvUtil.toArrayList(f), ospfInterfaceTable, true);
                ospfInterfaceTable.setConstraints(f);
                ospfInterfaceModel.setFilter(f);
                
                // The area table goes through the same steps, using the managed object found under
                // the alias "OSPF".
                m = BSLookup.getMBeanByAlias("OSPF", moid.getResourceId());
                f = new Filter(0, MgtUtil.getInstance().getConstraints(m));
                f.retainAll(OSPF_COLUMNS);
                
                TableManager.getInstance().readTableSettings(OSPF, ConvUtil.toArrayList(f), ospfTable, true);
                ospfTable.setConstraints(f);
                ospfModel.setFilter(f);
            }
            catch (Throwable t)
            {
                // Any failure leaves the tables with the filters set up in getComponent, and
                // execution continues to the fetch.
                Logger.getLogger().error("Unable to get table constraints", t);
            }

            if (opThread == null)
            {
                opThread = new OpThread(getClass().getName(), 1);
                opThread.start();
            }

            // The fetch runs off the Swing thread in the order check box, interface model, area
            // model, router id.
            opThread.addOp(new Operation()
            {
                public Object execute()
                {
                    ospf.fetch();
                    ospfInterfaceModel.fetch();
                    ospfModel.fetch();
                    routerId.fetch();

                    // After the data has arrived, the saved column settings are reapplied on the
                    // Swing thread using the full column lists rather than the narrowed filters.
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            TableManager.getInstance().readTableSettings(OSPF, OSPF_COLUMNS.toArrayList(), ospfTable, true);
                            TableManager.getInstance().readTableSettings(OSPF_INTERFACE, OSPF_INTERFACE_COLUMNS.toArrayList(), ospfInterfaceTable, true);
                        }});


                    return null;
                }
            });

            // The cache flag is set as soon as the fetch is queued, not when it finishes.
            setCached(true);
        }
    }
}
