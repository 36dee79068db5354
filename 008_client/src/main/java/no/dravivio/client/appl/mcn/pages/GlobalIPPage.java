/*
 * Shows the management network's routing table and a RIP on/off checkbox as one step of a workflow
 * wizard. getComponent builds the widgets once, and it must run before pageWillBecomeVisible,
 * which uses them. While the page is not cached, pageWillBecomeVisible narrows the table columns
 * to the constraints of the "ROUTING" managed object and restores the saved column layout. It then
 * reads the "RIP" value and queues the row fetch on a single background OpThread.
 * pageWillBecomeInvisible saves the layout, setCached(false) throws the panel away so it is
 * rebuilt, and cleanUp ends the worker thread.
 */
package no.dravivio.client.appl.mcn.pages;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JPanel;

import no.dravivio.bs.BSLookup;
import no.dravivio.client.gui.AxxCheckBox;
import no.dravivio.client.gui.AxxGroupLabel;
import no.dravivio.client.gui.AxxViewport;
import no.dravivio.client.gui.forms.AxxFormTable;
import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.table.TableManager;
import no.dravivio.client.gui.wfwizard.WorkflowPage;
import no.dravivio.client.gui.wfwizard.WorkflowTableModel;
import no.dravivio.client.util.ConvUtil;
import no.dravivio.client.util.Filter;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.ICleanUp;
import no.dravivio.common.Logger;
import no.dravivio.common.OpThread;
import no.dravivio.common.Operation;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.MOID;

public class GlobalIPPage extends WorkflowPage implements ICleanUp {

   private static final int SPACE = 25;
   private static final String ROUTING = ".Routing";

   /**
    * Set in getComponent from getFilter and read by pageWillBecomeVisible, so it stays null until
    * the component has been built.
    */
   private Filter ROUTING_COLUMNS;

   /**
    * Created on the first uncached visit and reused by later ones; it is stopped only through
    * cleanUp.
    */
   private OpThread opThread;

   private AxxCheckBox rip;
   private WorkflowTableModel routingModel;
   private AxxTable routingTable;
   /**
    * Holds the value read from "RIP", which pageWillBecomeVisible reads and the checkbox listener
    * writes: 1 means checked, 2 means unchecked.
    */
   private AxxEnum ripEnum;
   private AxxGroupLabel ripLabel;

   public void cleanUp() {
      if (opThread != null) {
         opThread.endThread();
      }
   }

   /**
    * The column set depends on the element type: "AXXMETRO" gets InterfaceName and no
    * PortReference, and any other type gets InterfaceNumber plus PortReference.
    */
   private Filter getFilter() {
      if (getNeType().equals("AXXMETRO")) {
         return new Filter(0, new String[]{"Id", "InterfaceName", "DestinationIpAddress",
               "DestinationNetworkMask", "NextHop", "RouteType"});
      }
      return new Filter(0, new String[]{"Id", "InterfaceNumber", "DestinationIpAddress",
            "DestinationNetworkMask", "NextHop", "RouteType", "PortReference"});
   }

   public Component getComponent() {
      // The body runs only while panel is null, so the widgets are built once per panel;
      // setCached(false) nulls panel to force a rebuild.
      if (panel == null) {
         super.getComponent();
         ROUTING_COLUMNS = getFilter();
         JPanel center = new JPanel(new GridBagLayout());
         center.setOpaque(false);

         AxxFormTable routingForm = new AxxFormTable();
         routingTable = routingForm.getTable();
         // The model starts with the full type-specific column list; pageWillBecomeVisible may
         // replace it with a narrower filter.
         routingTable.setModel(routingModel = new WorkflowTableModel(mgr, "ROUTINGTABLE", ROUTING_COLUMNS));
         routingTable.installDefaultCells();
         routingTable.setAlternateForeground(true);

         AxxGroupLabel label = new AxxGroupLabel("Routing Table");
         // The table heading and table take grid rows 2–3 and the RIP block takes rows 7–8;
         // GridBagLayout ignores the empty rows between them.
         center.add(label, new GridBagConstraints(0, 2, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
               GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
         center.add(routingForm, new GridBagConstraints(0, 3, 2, 1, 1.0, 0.5, GridBagConstraints.NORTHWEST,
               GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

         ripLabel = new AxxGroupLabel("Routing Information Protocol (RIP)");
         rip = new AxxCheckBox("Use RIP");
         center.add(ripLabel, new GridBagConstraints(0, 7, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
               GridBagConstraints.HORIZONTAL, new Insets(SPACE, 0, 5, 0), 0, 0));
         center.add(rip, new GridBagConstraints(0, 8, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
               GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

         addCenter(center);

         // Writes 1 or 2 into the shared ripEnum and stores it under "RIP". When "RIP" is absent
         // the checkbox is hidden, so this never runs with a null ripEnum.
         rip.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               ripEnum.setValue(rip.isSelected() ? 1 : 2);
               set("RIP", ripEnum);
            }
         });
      }
      return panel;
   }

   public String getDescription() {
      return "This step allows you to configure the IP routing for the management network";
   }

   public Icon getIcon() {
      return ResourceService.getInstance().getImage("large/IP.gif");
   }

   public String getId() {
      return "GLOBAL_IP_SETTINGS";
   }

   public String getName() {
      return "Global IP Settings";
   }

   public Icon getSmallIcon() {
      return ResourceService.getInstance().getImage("hw/IP2.gif");
   }

   public void pageWillBecomeInvisible() {
      // Ends any cell edit still open before the column settings are saved.
      routingTable.editingStopped(null);
      TableManager.getInstance().storeTableSettings(getClass().getName() + ROUTING, routingTable, true);
   }

   public void pageWillBecomeVisible() {
      // Everything below runs only on uncached visits; setCached(true) at the end turns later
      // visits into no-ops until the cache is reset.
      if (!isCached()) {
         try {
            MOID moid = (MOID) getApplicationContext().get(MOID.class);
            MOID m = BSLookup.getMBeanByAlias("ROUTING", moid.getResourceId());
            // Only columns that the managed object reports and that ROUTING_COLUMNS also lists are
            // kept.
            Filter f = new Filter(0, MgtUtil.getInstance().getConstraints(m));
            f.retainAll(ROUTING_COLUMNS);

            // This read uses the plain class-name key with the constrained columns; the read after
            // the catch block uses the ".Routing" key that pageWillBecomeInvisible writes.
            TableManager.getInstance().readTableSettings(getClass().getName(), ConvUtil.toArrayList(f), routingTable,
                  true);
            routingTable.setConstraints(f);
            routingModel.setFilter(f);
         }
         catch (Throwable t) {
            Logger.getLogger().error("Unable to get table constraints", t);
         }
         TableManager.getInstance().readTableSettings(getClass().getName() + ROUTING, ROUTING_COLUMNS.toArrayList(),
               routingTable, true);

         ripEnum = (AxxEnum) get("RIP");
         if (ripEnum != null) {
            rip.setSelected(ripEnum.value() == 1);
         }
         else {
            rip.setVisible(false);
            ripLabel.setVisible(false);
         }

         if (opThread == null) {
            opThread = new OpThread(getClass().getName(), 1);
            opThread.start();
         }
         // The fetch runs on the worker thread: wait text is shown first, then an empty string if
         // rows arrived or null if none did.
         opThread.addOp(new Operation() {
            public Object execute() {
               routingTable.setViewText(AxxViewport.WAITTEXT);
               routingModel.fetch();
               routingTable.setViewText(routingTable.getRowCount() > 0 ? "" : null);
               return null;
            }
         });
         setCached(true);
      }
   }

   public void setCached(boolean cached) {
      super.setCached(cached);
      // Dropping the panel makes the next getComponent call rebuild every widget, while caching
      // alone only skips the reload.
      if (!cached && panel != null) {
         panel.removeAll();
         panel = null;
      }
   }

}
