/*
 * Wizard page that shows and edits two tables for the selected network element: alarm
 * configuration and alarm persistency. getComponent builds both tables once, stacked with a 70/30
 * vertical split. The first time the page is shown, pageWillBecomeVisible narrows each table's
 * columns to the intersection of its MBean's constraints and a fixed column list, and restores
 * saved table settings. It then queues both fetches on one background OpThread, which restores the
 * view text and cursor on the event thread when done. pageWillBecomeInvisible saves the table
 * settings under the same ids, and cleanUp ends the worker thread.
 */
package no.dravivio.client.appl.commissioning.pages;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import no.dravivio.bs.BSLookup;
import no.dravivio.client.gui.AxxGroupLabel;
import no.dravivio.client.gui.AxxScrollPane;
import no.dravivio.client.gui.AxxViewport;
import no.dravivio.client.gui.DesktopWindow;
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

/**
 * Workflow page for alarm configuration and alarm persistency.
 */
public class AlarmConfigPage extends WorkflowPage implements ICleanUp {

    /**
     * Upper bound on the alarm table's columns: retainAll keeps only MBean constraints whose names
     * are in this list.
     */
    private static final Filter AC_COLUMNS = new Filter(
            0,
            new String[] {"Id", "ProbableCauseQualifier", "MoClass", "Severity", "AlarmId", "Description",
                          });

    /**
     * Upper bound on the persistency table's columns, applied the same way to the ALARMPERSISTENCY
     * constraints.
     */
    private static final Filter PE_COLUMNS = new Filter(
            0,
            new String[] {"Id", "Instance", "OnFilter", "OffFilter", "PersistencyCategory", "Category"});

    /**
     * Settings key for the persistency table, used for both reading and storing so saved settings
     * round-trip.
     */
    private static final String PE_TABLE_ID = "AV-AlarmPersistency";
    private AxxTable alarmTable;
    private AxxTable persistenceTable;
    private WorkflowTableModel alarmModel;
    private WorkflowTableModel persistenceModel;
    /**
     * Single worker thread for data loading, created on first display and ended by cleanUp.
     */
    private OpThread opThread;
    /**
     * Set in pageWillBecomeVisible and used there and in the background completion to switch the
     * cursor.
     */
    private DesktopWindow app;

    public String getId() {
        return "ALARM_CONFIGURATION";
    }

    public Icon getSmallIcon() {
        return ResourceService.getInstance().getImage("16x16/Alarm.gif");
    }

    public String getName() {
        return "Alarm Configuration";
    }

    public Icon getIcon() {
        return ResourceService.getInstance().getImage("48x48/Alarm.gif");
    }

    public String getDescription() {
        return "This step allows you to set up the network alarm notification strategies. ";
    }

    /**
     * AXXMETRO elements keep alarm table settings under "AV-AlarmConfig", and all other types
     * under "AV-AlarmPointConfig". The read and the store both go through here, so they use the
     * same key.
     */
    private String getTableId() {
        if (getNeType().equals("AXXMETRO")) {
            return "AV-AlarmConfig";
        } else {
            return "AV-AlarmPointConfig";
        }
    }

    @Override
    public Component getComponent() {
        // Builds the tables only while panel is null; later calls return the cached panel with its
        // models intact.
        if (panel == null) {
            super.getComponent();
            alarmModel = new WorkflowTableModel(mgr, "ALARM_CONFIG_TABLE", AC_COLUMNS);
            persistenceModel = new WorkflowTableModel(mgr, "ALARM_PERSISTENCY_TABLE", PE_COLUMNS);

            JPanel center = new JPanel(new GridBagLayout());
            center.setOpaque(false);

            AxxGroupLabel label1 = new AxxGroupLabel("Alarm Configuration");
            AxxGroupLabel label2 = new AxxGroupLabel("Alarm Persistency");

            // A small shared preferred size lets the GridBag weights, not the tables' natural
            // size, decide how space is split.
            Dimension size = new Dimension(50, 50);

            alarmTable = new AxxTable();
            AxxScrollPane scrollPane1 = new AxxScrollPane(alarmTable);
            scrollPane1.setBorder(new AxxFormBorder());
            scrollPane1.setPreferredSize(size);
            alarmTable.setModel(alarmModel);
            alarmTable.installDefaultCells();
            alarmTable.setAlternateForeground(true);

            persistenceTable = new AxxTable();
            AxxScrollPane scrollPane2 = new AxxScrollPane(persistenceTable);
            scrollPane2.setBorder(new AxxFormBorder());
            scrollPane2.setPreferredSize(size);
            persistenceTable.setModel(persistenceModel);
            persistenceTable.installDefaultCells();
            persistenceTable.setAlternateForeground(true);

            Insets insets0 = new Insets(0, 0, 0, 0);
            // The 25-pixel top inset separates the persistency section from the alarm table above
            // it.
            Insets insets2 = new Insets(25, 0, 5, 0);

            center.add(label1,
                       new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.NORTHWEST,
                                              GridBagConstraints.BOTH,
                                              new Insets(0, 0, 5, 0),
                                              0, 0));

            // weighty 0.7 here against 0.3 for the second table gives the alarm table 70% of the
            // extra height; the labels, at weight 0, keep their own height.
            center.add(scrollPane1,
                       new GridBagConstraints(0, 1, 1, 1, 1.0, 0.7,
                                              GridBagConstraints.NORTHWEST,
                                              GridBagConstraints.BOTH,
                                              insets0,
                                              0, 0));

            center.add(label2,
                       new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.NORTHWEST,
                                              GridBagConstraints.BOTH,
                                              insets2,
                                              0, 0));

            center.add(scrollPane2,
                       new GridBagConstraints(0, 3, 1, 1, 1.0, 0.3,
                                              GridBagConstraints.NORTHWEST,
                                              GridBagConstraints.BOTH,
                                              insets0,
                                              0, 0));


            addCenter(center);

        }
        return panel;
    }

    @Override
    public void pageWillBecomeVisible() {
        // Runs only once while the page stays cached, so returning to the page does not fetch
        // again.
        if (!isCached()) {
            try {
                app = getApplicationContext().getDesktopWindow();
                MOID moid = (MOID)getApplicationContext().get(MOID.class);
                RID rid = moid.getResourceId();

                // The MOID from the application context identifies the element whose alarm MBeans
                // supply the column constraints.
                MOID m = BSLookup.getMBeanByAlias("ALARMPOINTCONFIG", rid);
                Filter f = new Filter(0, MgtUtil.getInstance().getConstraints(m));
                f.retainAll(AC_COLUMNS);
                // Restores saved widths and order for the allowed columns before the filter is
                // applied to the table and model.
                TableManager.getInstance().readTableSettings(getTableId(), ConvUtil.toArrayList(f), alarmTable, true);

                alarmTable.setConstraints(f);
                alarmModel.setFilter(f);

                m = BSLookup.getMBeanByAlias("ALARMPERSISTENCY", rid);
                f = new Filter(0, MgtUtil.getInstance().getConstraints(m));
                f.retainAll(PE_COLUMNS);
                TableManager.getInstance().readTableSettings(PE_TABLE_ID, ConvUtil.toArrayList(f), persistenceTable, true);
                persistenceTable.setConstraints(f);
                persistenceModel.setFilter(f);

            } catch (Throwable t) {
                Logger.getLogger().error("Unable to get table constraints", t);
            }

            alarmTable.setViewText(AxxViewport.WAITTEXT);
            persistenceTable.setViewText(AxxViewport.WAITTEXT);

            app.setCursor(Cursor.WAIT_CURSOR);
            alarmModel.removeAll();
            persistenceModel.removeAll();

            // Reuses one thread across displays, so repeated fetches queue behind each other
            // instead of running in parallel.
            if (opThread == null) {
                opThread = new OpThread(this.getClass().getName(), 1);
                opThread.start();
            }

            // Both fetches run off the event thread. The finally block always posts the UI restore
            // to the event thread, even after a logged failure.
            opThread.addOp(new Operation() {
                public Object execute() {
                    try {
                        alarmModel.fetch();
                        persistenceModel.fetch();
                    } catch (Throwable t) {
                        Logger.getLogger().error("Loading of alarm data failed", t);
                        return null;
                    } finally {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                // The wait text becomes "" when rows arrived and null when the
                                // table is empty.
                                alarmTable.setViewText(alarmTable.getRowCount() > 0 ? "" : null);         // Clear the view text
                                persistenceTable.setViewText(persistenceTable.getRowCount() > 0 ? "" : null);         // Clear the view text
                                app.setCursor(null);
                            }
                        });
                    }
                    return null;
                }
            });

            // Marked cached as soon as the fetch is queued, not when it finishes.
            setCached(true);
        }
    }

    @Override
    public void pageWillBecomeInvisible() {

        // Stop editing before storing table settings
        alarmTable.editingStopped(null);
        // Ends any open cell edit so the stored settings reflect a settled table.
        persistenceTable.editingStopped(null);

        TableManager.getInstance().storeTableSettings(getTableId(), alarmTable, true);
        TableManager.getInstance().storeTableSettings(PE_TABLE_ID, persistenceTable, true);
    }

    /**
     * Ends the worker thread only if a display ever started it.
     */
    public void cleanUp() {
        if (opThread != null) {
            opThread.endThread();
        }
    }

}
