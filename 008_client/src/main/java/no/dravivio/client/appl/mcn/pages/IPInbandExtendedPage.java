/*
 * Extends IPInbandPage with a Layer 1 in-band table placed in rows 10–11 of the parent's center
 * grid. getComponent builds the parent page first and then adds the table. pageWillBecomeVisible
 * sets the parent's table id and runs the parent's loading. It then constrains the columns by the
 * "IPINBAND_EXTENDED" managed object, adds a Setup column, and queues loading of
 * "IPINBANDEXTENDEDTABLE" rows on the inherited opThread. The protected getLayer1 methods and
 * includeSetup supply the columns, settings key, heading and Setup choice, and a subclass can
 * override them.
 */
package no.dravivio.client.appl.mcn.pages;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import no.dravivio.bs.BSLookup;
import no.dravivio.client.appl.mcn.pages.dcc.Setup;
import no.dravivio.client.appl.mcn.pages.dcc.SetupEditor;
import no.dravivio.client.appl.mcn.pages.dcc.SetupRenderer;
import no.dravivio.client.appl.mcn.pages.inband.IPInbandTableModel;
import no.dravivio.client.gui.AxxGroupLabel;
import no.dravivio.client.gui.AxxScrollPane;
import no.dravivio.client.gui.AxxViewport;
import no.dravivio.client.gui.border.AxxFormBorder;
import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.table.PropertyConstraint;
import no.dravivio.client.gui.table.TableManager;
import no.dravivio.client.util.ConvUtil;
import no.dravivio.client.util.Filter;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.Logger;
import no.dravivio.common.Operation;
import no.dravivio.mgt.MOID;

public class IPInbandExtendedPage extends IPInbandPage {

   /**
    * Key of the extra column that holds Setup values; it is added to the filter only when
    * includeSetup returns true.
    */
   public static final String SETUP = "Setup";

   private AxxTable layer1Table;
   private IPInbandTableModel model;

   public String getId() {
      return "IP_INBAND_EXTENDED";
   }

   protected Filter getLayer1Filter() {
      return new Filter(0, new String[]{"Id", "Slot", "Port", "Mode",
            "Description"});
   }

   protected String getLayer1TableId() {
      return "AV-Inband";
   }

   protected AxxTable getLayer1Table() {
      return layer1Table;
   }

   protected String getLayer1Label() {
      return "Layer 1 In-Band";
   }

   protected boolean includeSetup() {
      return true;
   }

   public Component getComponent() {
      if (panel == null) {
         // The parent builds center, and the Layer 1 heading and table go into its rows 10 and 11.
         super.getComponent();

         layer1Table = new AxxTable();
         layer1Table.setModel(model = new IPInbandTableModel(layer1Table, mgr, getLayer1Filter()));
         layer1Table.installDefaultCells();
         layer1Table.setAlternateForeground(true);

         if (includeSetup()) {
            // The Setup editor and renderer are registered only when the Setup column will also be
            // added to the filter.
            layer1Table.addEditor(Setup.class, new SetupEditor());
            layer1Table.addRenderer(Setup.class, new SetupRenderer());
         }

         AxxScrollPane scrollPane = new AxxScrollPane(layer1Table);
         scrollPane.setBorder(new AxxFormBorder());
         // A small preferred size keeps the table from claiming space; its weighty of 1.0 lets it
         // grow into whatever height is left.
         scrollPane.setPreferredSize(new Dimension(50, 50));

         AxxGroupLabel layer1Title = new AxxGroupLabel(getLayer1Label());
         center.add(layer1Title, new GridBagConstraints(0, 10, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
               GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 34), 0, 0));
         center.add(scrollPane, new GridBagConstraints(0, 11, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
               GridBagConstraints.BOTH, new Insets(5, 0, 0, 34), 0, 0));
      }
      return panel;
   }

   public void pageWillBecomeVisible() {
      if (!isCached()) {
         // The table id is set to IPInbandPage's class name before the parent's visible hook runs.
         setTableId(IPInbandPage.class.getName());
         super.pageWillBecomeVisible();
         try {
            MOID moid = (MOID) getApplicationContext().get(MOID.class);
            MOID m = BSLookup.getMBeanByAlias("IPINBAND_EXTENDED", moid.getResourceId());
            Filter f = new Filter(0, MgtUtil.getInstance().getConstraints(m));
            // retainAll runs before Setup is put, so the Setup column survives even though
            // getLayer1Filter does not list it.
            f.retainAll(getLayer1Filter());
            if (includeSetup()) {
               f.put(SETUP, new PropertyConstraint(new Setup(), Setup.class.getName(), true, false, false,
                  false));
            }

            TableManager.getInstance().readTableSettings(getLayer1TableId(), ConvUtil.toArrayList(f),
                  layer1Table, true);
            layer1Table.setConstraints(f);
            // The model keeps the columns of f as its row data (Setup among them), as DCCPage does.
            model.setFilter(f);
         }
         catch (Throwable t) {
            Logger.getLogger().error("Unable to get table constraints", t);
         }

         // Old rows are cleared and the wait text is shown right away on the calling thread,
         // before the queued load runs.
         model.removeAll();
         layer1Table.setViewText(AxxViewport.WAITTEXT);
         // Reading the iterator and adding rows happen on the inherited opThread; null view text
         // then replaces the wait text.
         opThread.addOp(new Operation() {
            public Object execute() {
               AxxIterator iter = (AxxIterator) get("IPINBANDEXTENDEDTABLE");
               model.add(iter);
               layer1Table.setViewText(null);
               return null;
            }
         });
         setCached(true);
      }
   }

   /**
    * The Layer 1 layout is saved under getLayer1TableId, the same key readTableSettings uses when
    * the page becomes visible.
    */
   public void pageWillBecomeInvisible() {
      super.pageWillBecomeInvisible();
      layer1Table.editingStopped(null);
      TableManager.getInstance().storeTableSettings(getLayer1TableId(), layer1Table, true);
   }
}
