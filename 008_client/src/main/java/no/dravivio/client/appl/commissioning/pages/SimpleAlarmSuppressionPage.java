/*
 * Shows a wizard page with two editable tables of alarm reporting settings, one for all alarms and
 * one for AIS/RDI alarms. getComponent builds the panel, the models and the tables once, and must
 * run before pageWillBecomeVisible, which uses those fields. On the first showing while the page
 * is not cached, it builds column constraints from the management bean found by alias for the
 * selected element, narrows them to the page's columns and restores the saved table layout. It
 * then queues a fetch of both models on one background OpThread. Hiding the page ends cell editing
 * and stores both layouts, and cleanUp ends the thread.
 */
package no.dravivio.client.appl.commissioning.pages;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JPanel;

import no.dravivio.bs.BSLookup;
import no.dravivio.client.gui.AxxGroupLabel;
import no.dravivio.client.gui.AxxScrollPane;
import no.dravivio.client.gui.AxxViewport;
import no.dravivio.client.gui.border.AxxFormBorder;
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
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;

public class SimpleAlarmSuppressionPage extends WorkflowPage implements ICleanUp {
  /**
   * Column sets for the two tables; the constraints read from each bean are narrowed with these
   * through retainAll, so a column missing here is not offered by this page.
   */
  private static final Filter ALL_COLUMNS = new Filter(0, new String[] {"Id", "Instance", "AlarmReporting"});
  private static final Filter AIS_COLUMNS = new Filter(0, new String[] {"Id", "Instance", "AisAlarms", "RdiAlarms"});

  /**
   * Keys under which TableManager reads each table's layout when the page is shown and stores it
   * when the page is hidden; both steps use the same key so the layout survives between visits.
   */
  private static final String ALL_TABLE_ID = "AV-AlarmReportingAll";
  private static final String AIS_TABLE_ID = "AV-AlarmReportingAisRdi";

  private AxxTable allTable;
  private AxxTable aisTable;

  private WorkflowTableModel allModel;
  private WorkflowTableModel aisModel;

  /**
   * Created on the first uncached showing and reused after that, so at most one worker exists per
   * page; cleanUp ends it.
   */
  private OpThread opThread;

  public String getId() {
    return "SIMPLE_ALARM_SUPPRESSION";
  }

  public Icon getSmallIcon() {
    return ResourceService.getInstance().getImage("16x16/Alarm.gif");
  }

  public String getName() {
    return "Alarm Suppression";
  }

  public Icon getIcon() {
    return ResourceService.getInstance().getImage("48x48/Alarm.gif");
  }

  public String getDescription() {
    return "This step allows you to set up alarm suppression.";
  }

  /**
   * Builds the content only while panel is null; later calls return the same panel. The inherited
   * getComponent runs first, and the page's own grid is then added through addCenter.
   */
  public Component getComponent() {
    if (panel == null) {
      super.getComponent();

      allModel = new WorkflowTableModel(mgr, "ALARM_ALL_TABLE", ALL_COLUMNS);
      aisModel = new WorkflowTableModel(mgr, "ALARM_AIS_RDI_TABLE", AIS_COLUMNS);

      JPanel center = new JPanel(new GridBagLayout());
      center.setOpaque(false);

      AxxGroupLabel allLabel = new AxxGroupLabel("All Alarms");
      AxxGroupLabel aisLabel = new AxxGroupLabel("AIS/RDI Alarms");

      // Both scroll panes get weighty 1.0 and the labels 0.0, so extra height is split evenly
      // between the two tables; the small 50x50 preferred size keeps their own height demand low.
      Dimension size = new Dimension(50, 50);

      allTable = new AxxTable();
      AxxScrollPane allScrollPane = new AxxScrollPane(allTable);
      allScrollPane.setBorder(new AxxFormBorder());
      allScrollPane.setPreferredSize(size);
      allTable.setModel(allModel);
      allTable.installDefaultCells();
      allTable.setAlternateForeground(true);

      aisTable = new AxxTable();
      AxxScrollPane aisScrollPane = new AxxScrollPane(aisTable);
      aisScrollPane.setBorder(new AxxFormBorder());
      aisScrollPane.setPreferredSize(size);
      aisTable.setModel(aisModel);
      aisTable.installDefaultCells();
      aisTable.setAlternateForeground(true);

      Insets zeroInsets = new Insets(0, 0, 0, 0);
      // The 25 pixel top inset separates the AIS/RDI group from the table above it.
      Insets aisLabelInsets = new Insets(25, 0, 5, 0);

      center.add(allLabel,
                 new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                               GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));
      center.add(allScrollPane,
                 new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                               GridBagConstraints.BOTH, zeroInsets, 0, 0));
      center.add(aisLabel,
                 new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                               GridBagConstraints.BOTH, aisLabelInsets, 0, 0));
      center.add(aisScrollPane,
                 new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                               GridBagConstraints.BOTH, zeroInsets, 0, 0));

      addCenter(center);
    }
    return panel;
  }

  /**
   * Does work only while isCached is false and sets the cache flag at the end, so a second showing
   * keeps the loaded rows and does not fetch again.
   */
  public void pageWillBecomeVisible() {
    if (!isCached()) {
      try {
        // If the context holds no MOID, getResourceId throws a NullPointerException; the catch
        // below logs it, and the wait text and the fetch still run with the models' earlier
        // filters.
        MOID moid = (MOID)getApplicationContext().get(MOID.class);
        RID rid = moid.getResourceId();
        MOID mbeanMoid = BSLookup.getMBeanByAlias("ALARM_ALL", rid);
        Filter filter = new Filter(0, MgtUtil.getInstance().getConstraints(mbeanMoid));

        // Narrows the bean's constraints to ALL_COLUMNS before the same filter goes to the saved
        // layout, the table and the model, so all three see one column set.
        filter.retainAll(ALL_COLUMNS);
        TableManager.getInstance().readTableSettings(ALL_TABLE_ID, ConvUtil.toArrayList(filter), allTable, true);
        allTable.setConstraints(filter);
        allModel.setFilter(filter);

        mbeanMoid = BSLookup.getMBeanByAlias("ALARM_AIS_RDI", rid);
        filter = new Filter(0, MgtUtil.getInstance().getConstraints(mbeanMoid));

        filter.retainAll(AIS_COLUMNS);
        TableManager.getInstance().readTableSettings(AIS_TABLE_ID, ConvUtil.toArrayList(filter), aisTable, true);
        aisTable.setConstraints(filter);
        aisModel.setFilter(filter);
      } catch (Throwable t) {
        Logger.getLogger().error("Unable to get table constraints", t);
      }

      // The wait text stays on both tables until the background operation has fetched both models.
      allTable.setViewText(AxxViewport.WAITTEXT);
      aisTable.setViewText(AxxViewport.WAITTEXT);
      if (opThread == null) {
        opThread = new OpThread(getClass().getName(), 1);
        opThread.start();
      }

      // Both fetches run on the worker thread so the page opens without waiting; the wait text on
      // the two tables is cleared only after the two fetches have returned.
      opThread.addOp(new Operation() {
        public Object execute() {
          allModel.fetch();
          aisModel.fetch();
          allTable.setViewText(null);
          aisTable.setViewText(null);
          return null;
        }
      });

      // Set even when the constraint lookup failed, so the lookup is not tried again until the
      // cache flag is cleared.
      setCached(true);
    }
  }

  /**
   * editingStopped(null) ends any cell edit in progress, so a half-typed value goes through the
   * table's normal end-of-edit path before the layouts are stored.
   */
  public void pageWillBecomeInvisible() {
    allTable.editingStopped(null);
    aisTable.editingStopped(null);

    TableManager.getInstance().storeTableSettings(ALL_TABLE_ID, allTable, true);
    TableManager.getInstance().storeTableSettings(AIS_TABLE_ID, aisTable, true);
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
