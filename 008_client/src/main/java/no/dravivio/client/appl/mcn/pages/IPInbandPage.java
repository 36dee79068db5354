/*
 * Wizard page that lists in-band interface IP settings of the selected equipment in an editable
 * table, with a button that opens a VLAN dialog. getComponent builds the table, model and button
 * once, and it must run before pageWillBecomeVisible, which uses managementTable and model. On an
 * uncached show, the page narrows the columns to those the element supports, clears the rows and
 * queues a background load on a lazily started OpThread. It then marks itself cached. Hiding the
 * page ends cell editing and saves table settings under table_id, and cleanUp stops the thread.
 */
package no.dravivio.client.appl.mcn.pages;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;

import no.dravivio.bs.BSLookup;
import no.dravivio.client.gui.AxxViewport;
import no.dravivio.client.gui.action.CommandManager;
import no.dravivio.client.gui.forms.AxxFormTable;
import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.table.TableManager;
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
import no.dravivio.common.resource.ResourceService;
import no.dravivio.mgt.MOID;

public class IPInbandPage extends WorkflowPage implements ICleanUp {

  /**
   * Columns the page may show. They are passed to the model when it is built and later cap the
   * element's supported fields through retainAll.
   */
  private static final Filter COLUMNS = new Filter(0, new String[] {
                                                     "Id",
                                                     "InterfaceNumber",
                                                     "InterfaceIpAddress",
                                                     "InterfaceNetworkMask",
                                                     "PortReference"
                                                   });

  protected AxxTable managementTable;
  protected AxxFormTable tmp;
  private WorkflowTableModel model;
  protected OpThread opThread;
  protected JPanel center;
  /**
   * Key for saved table settings. It defaults to the runtime class name, so a subclass keeps its
   * own settings unless setTableId sets another key.
   */
  private String table_id = this.getClass().getName();


  @Override
  public String getId() {
    return "IP_INBAND";
  }


  @Override
  public Icon getSmallIcon() {
    return ResourceService.getInstance().getImage("hw/IPInband.gif");
  }


  @Override
  public String getName() {
    return "IP In-band";
  }


  @Override
  public Icon getIcon() {
    return ResourceService.getInstance().getImage("48x48/IPInband.gif");
  }


  @Override
  public String getDescription() {

    return "This step allows you to configure IP addresses on In-band interfaces, i.e. a LAN port, a WAN port or a VLAN, which enables you to run management IP traffic over the in-band interfaces.\n" +
           "\n" +
           "If VLANs are not already configured, this can be done by clicking the 'Configure VLANs' button.\n" +
           "Note: Only LAN and WAN ports have Slot/Port configuration (not VLANs).\n" +
           "\n" +
           "This table may contain IfIndexes that are not associated with IP-Inband configuration.";
  }

  @Override
  public Component getComponent() {
    // The build runs only while the inherited panel field is still null, so the table, model and
    // button are made once per page.
    if (panel == null) {
      super.getComponent();
      center = new JPanel(new GridBagLayout());
      center.setOpaque(false);
      tmp = new AxxFormTable();
      managementTable = tmp.getTable();
      // The model reads the IPINBANDTABLE table through mgr, the same key the background load
      // fetches. It is given COLUMNS until pageWillBecomeVisible sets a narrower filter.
      managementTable.setModel(model = new WorkflowTableModel(mgr, "IPINBANDTABLE", COLUMNS));
      managementTable.installDefaultCells();
      managementTable.setAlternateForeground(true);

      JButton btn = new JButton("Configure VLANs...");

      center.add(tmp, new GridBagConstraints(0,
                                             0,
                                             1,
                                             1,
                                             1.0,
                                             1.0,
                                             GridBagConstraints.NORTHWEST,
                                             GridBagConstraints.BOTH,
                                             new Insets(0, 0, 0, 0), 0, 0));
      
      center.add(btn, new GridBagConstraints(0,
                                     1,
                                     1,
                                     1,
                                     0.0,
                                     0.0,
                                     GridBagConstraints.NORTHEAST,
                                     GridBagConstraints.NONE,
                                     new Insets(5, 0, 0, 34),
                                     0,
                                     0));

      addCenter(center);

      btn.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
                CommandManager.getInstance().execute("VLANDialog.Run(views:single,singleId:'%env.EQUIPMENT.MOID%',onClose:dispose)", null);
        }});
    }

    return panel;
  }


  @Override
  public void pageWillBecomeVisible() {
    // Loading happens only when the page is not cached, so returning to a cached page keeps its
    // rows.
    if (!isCached()) {
      try {
        MOID moid = (MOID) getApplicationContext().get(MOID.class);

        // Create table with only supported fields by this version
        MOID m = BSLookup.getMBeanByAlias("IPINBAND", moid.getResourceId());
        // Any failure here is caught and logged, including a missing MOID in the context, and the
        // table keeps its earlier filter.
        Filter f = new Filter(0, MgtUtil.getInstance().getConstraints(m));
        // Keeps the fields that are both supported by the element and in COLUMNS. For example, if
        // the element does not list PortReference, that column is left out of the settings,
        // constraints and model filter.
        f.retainAll(COLUMNS);
        TableManager.getInstance().readTableSettings(table_id, ConvUtil.toArrayList(f), managementTable, true);
        managementTable.setConstraints(f);
        model.setFilter(f);
      } catch (Throwable t) {
        Logger.getLogger().error("Unable to get table constraints", t);
      }
      // Rows are cleared even when the filter step failed, so old rows are not shown next to the
      // new load. The wait text stays until the load clears it.
      model.removeAll();
      managementTable.setViewText(AxxViewport.WAITTEXT);

      // One worker thread per page instance, started on the first uncached show and reused by
      // later reloads.
      if (opThread == null) {
        opThread = new OpThread(this.getClass().getName(), 2);
        opThread.start();
      }

      // The fetch runs on the worker thread, not the UI thread. Once its rows are added to the
      // model, the wait text is removed.
      opThread.addOp(new Operation() {
        @Override
        public Object execute() {
          AxxIterator iter = (AxxIterator)get("IPINBANDTABLE");
          model.add(iter);
          managementTable.setViewText(null);
          // TODO: Handle error situation
          return null;
        }});

      // The page is marked cached as soon as the load is queued, not when it ends, so showing the
      // page again meanwhile does not queue a second load.
      setCached(true);
    }
  }


  @Override
  public void pageWillBecomeInvisible() {
    // Ends any cell edit in progress before the table settings are saved under table_id.
    managementTable.editingStopped(null);
    TableManager.getInstance().storeTableSettings(table_id, managementTable, true);
  }
  
  /**
   * Changes the settings key, which affects only reads and stores made after the call.
   */
  protected void setTableId(String table_id) {
    this.table_id = table_id;
  }

  @Override
  public void cleanUp() {
    // The thread exists only after an uncached show, so a page never shown has nothing to stop.
    if (opThread != null) {
      opThread.endThread();
    }
  }


}
