/*
 * Shows a wizard page for editing the SEC (T0) and 2048 kHz (T4) synchronization source tables and
 * the T4 minimum quality level. getComponent picks a column set from the element type, builds both
 * form tables and the combo box, and must run before pageWillBecomeVisible. On the first uncached
 * showing, that method builds each table's constraints, preferring attribute info held in the
 * workflow under ATT_ keys over a bean lookup. It then narrows the constraints to the chosen
 * columns, restores the saved layouts, clears old rows and queues fetches on one background
 * OpThread. Hiding the page stores the layouts, and cleanUp ends the thread.
 */
package no.dravivio.client.appl.commissioning.pages;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import no.dravivio.bs.BSLookup;
import no.dravivio.client.gui.AxxGroupLabel;
import no.dravivio.client.gui.AxxViewport;
import no.dravivio.client.gui.forms.AxxFormTable;
import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.table.TableManager;
import no.dravivio.client.gui.wfwizard.WorkflowPage;
import no.dravivio.client.gui.wfwizard.WorkflowTableModel;
import no.dravivio.client.gui.wfwizard.comps.WorkflowComboBox;
import no.dravivio.client.util.ConvUtil;
import no.dravivio.client.util.Filter;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.ICleanUp;
import no.dravivio.common.Logger;
import no.dravivio.common.OpThread;
import no.dravivio.common.Operation;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;

public class SynchronizationPage extends WorkflowPage implements ICleanUp {
  /**
   * Column names shared by the per-type column sets in getFilter.
   */
  private static final String SLOT = "Slot";
  private static final String PORT = "Port";
  private static final String TYPE = "Type";

  private static final String T0_TABLE_ID = "AV-T0SynchSources";
  private static final String T4_TABLE_ID = "AV-T4SynchSources";

  private AxxTable t0Table;
  private AxxTable t4Table;

  private WorkflowTableModel t0Model;
  private WorkflowTableModel t4Model;

  private OpThread opThread;

  private WorkflowComboBox t4Level;

  /**
   * Null until getComponent has run; the same column set then narrows the constraints of both
   * tables in pageWillBecomeVisible.
   */
  private Filter T0_COLUMNS;

  public String getId() {
    return "SYNCHRONIZATION";
  }

  /**
   * Picks the columns by element type. AXXMETRO, FOX515T and OMS1410 get SyncPort and
   * SyncSourceType, giving 10 names from Id to SyncSourceType. Any other type gets Slot, Port,
   * Type and PortDescription instead, giving 12 names. If getNeType throws, the fallback lists the
   * names of both sets.
   */
  private Filter getFilter() {
    try {
      String neType = getNeType();
      // A null type makes equals throw; the catch turns that into the fallback set.
      if (neType.equals("AXXMETRO") || neType.equals("FOX515T") || neType.equals("OMS1410")) {
        return new Filter(0, new String[]{"Id", "Ssm", "Lockout", "HoldOffTime", "WaitToRestoreTime", "AdminQuality", "Priority", "OperQuality", "SyncPort", "SyncSourceType"});
      }
      return new Filter(0, new String[]{"Id", SLOT, PORT, TYPE, "Ssm", "Lockout", "HoldOffTime", "WaitToRestoreTime", "AdminQuality", "Priority", "OperQuality", "PortDescription"});
    } catch (Throwable t) {
      Logger.getLogger().warn("Could not get NE type from Commissioning Wizard Engine", t);
      return new Filter(0, new String[]{"Id", SLOT, PORT, TYPE, "Ssm", "Lockout", "HoldOffTime", "WaitToRestoreTime", "AdminQuality", "Priority", "OperQuality", "SyncPort", "SyncSourceType", "OperQuality", "PortDescription"});
    }
  }

  public Icon getIcon() {
    return ResourceService.getInstance().getImage("48x48/SDH_Synchronization.gif");
  }

  public Icon getSmallIcon() {
    return ResourceService.getInstance().getImage("16x16/SDH_Synchronization.gif");
  }

  public String getName() {
    return "SDH Synchronization";
  }

  public String getDescription() {
    return "This step allows you to set up the reference sources for the selected network element's built-in SDH " +
           "Equipment Clock (SEC) and the network element synchronization output reference signal.";
  }

  public Component getComponent() {
    if (panel == null) {
      super.getComponent();

      T0_COLUMNS = getFilter();

      JPanel center = new JPanel(new GridBagLayout());
      center.setOpaque(false);

      AxxGroupLabel t0Label = new AxxGroupLabel("SEC (TO) Synchronization");
      AxxFormTable t0Tmp = new AxxFormTable(5);
      t0Table = t0Tmp.getTable();
      t0Table.installDefaultCells();
      t0Table.setAlternateBackground(true);
      t0Table.setAlternateForeground(true);

      // The model is kept in t0Model as well as handed to the form table, so later setFilter and
      // fetch calls reach the model the table shows.
      t0Tmp.setModel(t0Model = new WorkflowTableModel(mgr, "T0_SYNCH_TABLE", T0_COLUMNS));

      AxxGroupLabel t4Label = new AxxGroupLabel("2048 kHz (T4) Synchronization");
      AxxFormTable t4Tmp = new AxxFormTable(5);
      t4Table = t4Tmp.getTable();
      t4Table.installDefaultCells();
      t4Table.setAlternateBackground(true);
      t4Table.setAlternateForeground(true);
      t4Tmp.setModel(t4Model = new WorkflowTableModel(mgr, "T4_SYNCH_TABLE", T0_COLUMNS));

      JLabel minLevelLabel = new JLabel("Minimum Quality Level");
      t4Level = new WorkflowComboBox(mgr, "T4_MIN_QUALITY_LEVEL");

      Insets levelInsets = new Insets(5, 0, 0, 0);

      center.add(t0Label,
                 new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                               GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
      // Both form tables get weighty 0.5 and the labels and level row 0.0, so extra height is
      // split evenly between the two tables.
      center.add(t0Tmp,
                 new GridBagConstraints(0, 1, 2, 1, 1.0, 0.5, GridBagConstraints.NORTHWEST,
                               GridBagConstraints.BOTH, new Insets(5, 0, 0, 0), 0, 0));
      center.add(t4Label,
                 new GridBagConstraints(0, 2, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                               GridBagConstraints.HORIZONTAL, new Insets(25, 0, 0, 0), 0, 0));
      center.add(t4Tmp,
                 new GridBagConstraints(0, 3, 2, 1, 1.0, 0.5, GridBagConstraints.NORTHWEST,
                               GridBagConstraints.BOTH, new Insets(5, 0, 0, 0), 0, 0));
      center.add(minLevelLabel,
                 new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                               GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
      center.add(t4Level,
                 new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                               GridBagConstraints.NONE, levelInsets, 0, 0));

      addCenter(center);

      // Tab moves from the T0 table to the T4 table, then to the level combo box.
      setTabOrder(new JComponent[] {t0Table, t4Table, t4Level});
    }
    return panel;
  }

  /**
   * Does work only while isCached is false and sets the flag at the end. Any failure while
   * building constraints is logged, and the tables still get the wait text and the fetch.
   */
  public void pageWillBecomeVisible() {
    if (!isCached()) {
      try {
        Filter filter = null;
        MOID moid = (MOID) getApplicationContext().get(MOID.class);
        MOID sourcesMoid = BSLookup.getMBeanByAlias("T0SYNCHSOURCES", moid.getResourceId());
        // If the workflow holds attribute info for the T0 sources, constraints come from those
        // attributes for this resource; otherwise they come from the bean found by the
        // T0SYNCHSOURCES alias.
        MBeanInfo t0Constraints = (MBeanInfo) get("ATT_T0SYNCHSOURCES");
        if (t0Constraints == null) {
          filter = new Filter(0, MgtUtil.getInstance().getConstraints(sourcesMoid));
        } else {
          filter = new Filter(0, MgtUtil.getInstance().getConstraints(moid.getResourceId(), t0Constraints.getAttributes()));
        }

        filter.retainAll(T0_COLUMNS);

        TableManager.getInstance().readTableSettings(T0_TABLE_ID, ConvUtil.toArrayList(filter), t0Table, true);
        t0Table.setConstraints(filter);
        t0Model.setFilter(filter);

        // The T4 table repeats the T0 steps with the T4SYNCHSOURCES alias and the
        // ATT_T4SYNCHSOURCES value.
        moid = (MOID) getApplicationContext().get(MOID.class);
        sourcesMoid = BSLookup.getMBeanByAlias("T4SYNCHSOURCES", moid.getResourceId());
        MBeanInfo t4Constraints = (MBeanInfo) get("ATT_T4SYNCHSOURCES");
        if (t4Constraints == null) {
          filter = new Filter(0, MgtUtil.getInstance().getConstraints(sourcesMoid));
        } else {
          filter = new Filter(0, MgtUtil.getInstance().getConstraints(moid.getResourceId(), t4Constraints.getAttributes()));
        }

        filter.retainAll(T0_COLUMNS);

        TableManager.getInstance().readTableSettings(T4_TABLE_ID, ConvUtil.toArrayList(filter), t4Table, true);
        t4Table.setConstraints(filter);
        t4Model.setFilter(filter);
      } catch (Throwable t) {
        Logger.getLogger().error("Unable to get table constraints", t);
      }

      t0Table.setViewText(AxxViewport.WAITTEXT);
      t4Table.setViewText(AxxViewport.WAITTEXT);
      // Old rows are removed before the fetch is queued, so earlier data is not shown behind the
      // wait text.
      t0Model.removeAll();
      t4Model.removeAll();
      if (opThread == null) {
        opThread = new OpThread(getClass().getName(), 1);
        opThread.start();
      }

      // The T0 table is fetched and its wait text cleared before the T4 work starts, so T0 rows
      // show first. The level combo box is fetched on the same worker thread.
      opThread.addOp(new Operation() {
        public Object execute() {
          t0Model.fetch();
          t0Table.setViewText(null);

          t4Model.fetch();
          t4Level.fetch();
          t4Table.setViewText(null);

          return null;
        }
      });

      // Set even when building constraints failed, so that step is not tried again until the cache
      // flag is cleared.
      setCached(true);
    }
  }

  /**
   * editingStopped(null) ends any cell edit in progress before both layouts are stored under their
   * keys.
   */
  public void pageWillBecomeInvisible() {
    t0Table.editingStopped(null);
    t4Table.editingStopped(null);

    TableManager.getInstance().storeTableSettings(T0_TABLE_ID, t0Table, true);
    TableManager.getInstance().storeTableSettings(T4_TABLE_ID, t4Table, true);
  }

  /**
   * Does nothing when the page was never shown, because the thread is only created in
   * pageWillBecomeVisible.
   */
  public void cleanUp() {
    if (opThread != null) {
      opThread.endThread();
    }
  }
}
