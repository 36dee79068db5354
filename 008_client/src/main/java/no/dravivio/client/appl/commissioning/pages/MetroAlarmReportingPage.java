/*
 * Shows the alarm ports of a network element in a form table, for setting up port alarm reporting
 * in a wizard. On the first showing, pageWillBecomeVisible sets a wait cursor and wait text, then
 * queues one operation on a lazily started OpThread. That operation fetches the "AlarmReporting"
 * model and derives a column filter from the element's ALARMREPORTING MBean constraints. Its
 * finally block always schedules the cursor reset and the view text on the Swing thread.
 * pageWillBecomeInvisible commits edits and stores column settings, and cleanUp ends the worker if
 * it was started.
 */
package no.dravivio.client.appl.commissioning.pages;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import no.dravivio.bs.BSLookup;
import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.AxxGroupLabel;
import no.dravivio.client.gui.AxxViewport;
import no.dravivio.client.gui.DesktopWindow;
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
import no.dravivio.mgt.MOID;

public class MetroAlarmReportingPage
        extends WorkflowPage
        implements ICleanUp {

    /**
     * The full set of columns this page knows. The filter built from the MBean constraints is cut
     * down to these names.
     */
    private static final Filter ALARM_COLUMNS = new Filter(0, new String[]{"Id", "AdminStatus", "LinkStatus", "TriggeredWhen", "Triggered", "Description", "Severity"});
    private static final String TABLE_ID = "MAR-ALARM-PORTS";
    /**
     * Row count passed to the AxxFormTable constructor.
     */
    private static final int MAX_ROWS = 16;

    private WorkflowTableModel model;
    private AxxTable table;
    private AxxFormTable formTable;
    private OpThread opThread;
    private DesktopWindow desktopWindow;

    public String getId() {
        return "ALARM_REPORTING_METRO";
    }

    public Icon getIcon() {
        return ResourceService.getInstance().getImage("48x48/AlarmReporting.gif");
    }

    public Icon getSmallIcon() {
        return ResourceService.getInstance().getImage("16x16/AlarmReporting.gif");
    }

    public String getName() {
        return "Alarm Reporting";
    }

    public String getDescription() {
        return "This step allows you to set up the network element's alarm port reporting strategies. Alarm generation may be inhibited or enabled at specific levels.";
    }

    public Component getComponent() {
        if (panel == null) {
            super.getComponent();
            JPanel center = new JPanel(new GridBagLayout());
            center.setOpaque(false);

            AxxGroupLabel alarmLabel = new AxxGroupLabel("Alarm Ports");

            formTable = new AxxFormTable(MAX_ROWS);
            // The form table's panel is hidden here, so only its table is shown.
            formTable.setPanelVisible(false);
            table = formTable.getTable();
            table.installDefaultCells();
            table.setAlternateForeground(true);
            table.setAlternateBackground(true);
            model = new WorkflowTableModel(mgr, "AlarmReporting", ALARM_COLUMNS);
            formTable.setModel(model);

            // Five-pixel gap above the table, under the "Alarm Ports" label.
            Insets insets = new Insets(5, 0, 0, 0);
            center.add(alarmLabel, new GridBagConstraints(
                    0, 1,
                    1, 1,
                    1.0, 0.0,
                    GridBagConstraints.NORTHWEST,
                    GridBagConstraints.HORIZONTAL,
                    new Insets(0, 0, 0, 0),
                    0, 0));
            center.add(formTable, new GridBagConstraints(
                    0, 2, 1, 1,
                    1.0, 1.0,
                    GridBagConstraints.NORTHWEST,
                    GridBagConstraints.BOTH,
                    insets,
                    0, 0));
            addCenter(center);
        }
        return panel;
    }

    public void pageWillBecomeVisible() {

        if (!isCached()) {
            final ApplicationContext app = getApplicationContext();
            desktopWindow = app.getDesktopWindow();
            table.setViewText(AxxViewport.WAITTEXT);
            desktopWindow.setCursor(Cursor.WAIT_CURSOR);
            // The worker is created on the first showing only. cleanUp checks for null because it
            // may never have been created.
            if (opThread == null) {
                opThread = new OpThread(getClass().getName(), 1);
                opThread.start();
            }
            opThread.addOp(new Operation() {
                public Object execute() {
                    model.fetch();
                    try {
                        // Finds the ALARMREPORTING MBean for the resource id of the element's MOID
                        // and builds a Filter from its constraints.
                        MOID moid = (MOID) app.get(MOID.class);
                        MOID m = BSLookup.getMBeanByAlias("ALARMREPORTING", moid.getResourceId());
                        Filter f = new Filter(0, MgtUtil.getInstance().getConstraints(m));
                        // Keeps only the names also in ALARM_COLUMNS. For example, MBean
                        // constraints Id, AdminStatus and Extra leave Id and AdminStatus.
                        f.retainAll(ALARM_COLUMNS);
                        // Column settings are read with the narrowed filter before constraints and
                        // filter are applied. They are read again with the full ALARM_COLUMNS list
                        // afterwards.
                        TableManager.getInstance().readTableSettings(TABLE_ID, ConvUtil.toArrayList(f), table, true);
                        table.setConstraints(f);
                        model.setFilter(f);
                        TableManager.getInstance().readTableSettings(TABLE_ID, ConvUtil.toArrayList(ALARM_COLUMNS), table, true);
                    }
                    catch (Throwable t) {
                        Logger.getLogger().error("Could not get constraints for Alarm reporting table", t);
                        // On failure the error is logged and null is returned, but the finally
                        // block still runs, so the wait cursor and wait text are always replaced.
                        return null;
                    }
                    finally {
                        // The cursor and view text are changed via invokeLater so the Swing
                        // updates run on the event thread, not on the worker.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                desktopWindow.setCursor(null);
                                // An empty model shows the no-ports message. Otherwise the view
                                // text is set to an empty string.
                                table.setViewText(model.getRowCount() == 0 ? "No alarm ports installed in network element." : "");
                            }
                        });
                    }
                    return null;
                }
            });
            // Set right after queuing, not when the operation finishes, so a quick second showing
            // does not queue another fetch.
            setCached(true);
        }
    }

    public void pageWillBecomeInvisible() {
        // Ends any open cell edit before the column settings are saved under TABLE_ID.
        table.editingStopped(null);
        TableManager.getInstance().storeTableSettings(TABLE_ID, table, true);

    }

    public void cleanUp() {
        if (opThread != null) {
            opThread.endThread();
        }
    }
}
