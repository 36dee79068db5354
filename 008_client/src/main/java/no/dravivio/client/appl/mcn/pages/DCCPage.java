/*
 * Shows the element's DCC channels in an editable table and lets the user disable many channels at
 * once with the Disable Selected button. getComponent builds the table once and picks its columns
 * by whether the element type is AXXMETRO. pageWillBecomeVisible then applies column constraints
 * and the saved layout, and loads the rows on a background OpThread, going back to the Swing
 * thread to restore the cursor. Leaving the page stores the layout, and when the current activity
 * is TRANSPARENCY_METRO it marks the page uncached, which drops the panel so the next visit
 * rebuilds and reloads. cleanUp stops the worker thread.
 */
package no.dravivio.client.appl.mcn.pages;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import no.dravivio.bs.BSLookup;
import no.dravivio.client.appl.mcn.pages.dcc.DCCTableModel;
import no.dravivio.client.appl.mcn.pages.dcc.ModeEditor;
import no.dravivio.client.appl.mcn.pages.dcc.Setup;
import no.dravivio.client.appl.mcn.pages.dcc.SetupEditor;
import no.dravivio.client.appl.mcn.pages.dcc.SetupRenderer;
import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.AxxScrollPane;
import no.dravivio.client.gui.AxxViewport;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.border.AxxFormBorder;
import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.table.PropertyConstraint;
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
import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.MOID;

public class DCCPage extends WorkflowPage implements ICleanUp {

    protected static final String MODE = "Mode";
    protected static final String DESCRIPTION = "Description";

    protected AxxTable table;
    protected JButton btn;
    protected WorkflowTableModel model;
    protected OpThread opThread;
    /**
     * Key passed to get() to fetch the row iterator; it is DccTable by default.
     */
    private String id;
    /**
     * Column filter; any value passed to the constructor is replaced by getFilter() in
     * getComponent.
     */
    protected Filter filter;
    private DesktopWindow desktopWindow;
    /**
     * Set in getComponent from the element type; both the column choice and the value used by the
     * bulk disable depend on it.
     */
    private boolean isMetro = false;


    public DCCPage() {
        this("DccTable", null);
    }

    public DCCPage(String id, Filter columns) {
        this.id = id;
        this.filter = columns;
    }

    /**
     * Metro elements show four columns, without DccType, Slot and Port; other elements show seven.
     */
    protected Filter getFilter() {
        if (isMetro)
            return new Filter(0, new String[] { "Id", "Mode", "Setup", DESCRIPTION });
        return new Filter(0, new String[] { "Id", "DccType", "Slot", "Port", "Mode", "Setup", DESCRIPTION });
    }

    public String getId() {
        return "DCC_CHANNELS";
    }

    public Icon getSmallIcon() {
        return ResourceService.getInstance().getImage("hw/DccEncapsulation.gif");
    }

    public String getName() {
        return "DCC Encapsulation";
    }

    public Icon getIcon() {
        return ResourceService.getInstance().getImage("large/DCC.gif");
    }

    public String getDescription() {
        return "This step allows you to set up the DCC configuration. " +
               "If you don't want management over DCC, select all items " +
               "and press the 'Disable Selected' button. Press Next " +
               "when you are satisfied with the DCC setup.";
    }

    public Component getComponent() {
        if (panel == null) {
            super.getComponent();

            // isMetro must be set before getFilter, which reads it.
            isMetro = getNeType().equals("AXXMETRO");
            filter = getFilter();

            table = new AxxTable();
            table.setModel(model = new DCCTableModel(table, mgr, filter));
            table.installDefaultCells();
            table.setAlternateForeground(true);

            table.addEditor(Setup.class, new SetupEditor());
            table.addEditor(MODE, new ModeEditor());

            table.addRenderer(Setup.class, new SetupRenderer());

            btn = new JButton("Disable Selected");

            JPanel center = new JPanel(new GridBagLayout());
            center.setOpaque(false);

            AxxScrollPane scrollPane = new AxxScrollPane(table);
            scrollPane.setBorder(new AxxFormBorder());

            // The scroll pane spans three columns and takes all extra space (anchor 18 is
            // NORTHWEST, fill 1 is BOTH); the button sits in the last column of row 1 at NORTHEAST
            // (12) and does not stretch.
            center.add(scrollPane, new GridBagConstraints(0, 0, 3, 1, 1, 1, 18, 1, new Insets(0, 0, 0, 0), 0, 0));
            center.add(btn, new GridBagConstraints(2, 1, 1, 1, 0, 0, 12, 0, new Insets(10, 0, 0, 0), 0, 0));

            btn.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Each selected row is handled on its own; mode values 1, 4, 101 and 102 count
                    // as already disabled and are left unchanged.
                    int[] rows = table.getSelectedRows();
                    for (int i = 0; i < rows.length; i++) {
                        Map map = model.getRow(rows[i]);
                        // Works on a clone, so the row's value changes only through setValueAt.
                        AxxEnum modeEnum = (AxxEnum)((AxxEnum)map.get(MODE)).clone();
                        int value = modeEnum.value();

                        // Don't set the mode if it's already disabled
                        if (value == 1 || value == 4 || value == 102 || value == 101) {
                            // do nothing
                        } else {
                            // Non-metro elements use 1 as the disabled mode and metro elements use
                            // 101. Example: mode 3 becomes 1, or 101 on a metro element, while
                            // mode 4 stays as it is.
                            int notUsedValue = 1;
                            if (isMetro)
                                notUsedValue = 101;
                            modeEnum.setValue(notUsedValue);
                            model.setValueAt(modeEnum, MODE, rows[i]);
                        }
                    }
                }
            });

            addCenter(center);
        }
        return panel;
    }

    /**
     * Key under which TableManager reads and stores the column layout, so metro elements keep a
     * layout separate from other element types.
     */
    private String getTableId() {
        if (!getNeType().equals("AXXMETRO"))
            return getClass().getName();
        else
            return "MetroDCCPage";
    }

    public void pageWillBecomeVisible() {
        // Runs only on the first visit or after setCached(false); later visits keep the rows
        // already loaded and edited.
        if (!isCached()) {
            ApplicationContext app = getApplicationContext();
            desktopWindow = app.getDesktopWindow();
            desktopWindow.setCursor(Cursor.WAIT_CURSOR);

            // Constraints are applied and the old rows cleared before the load is queued, so the
            // background add starts from an empty model.
            readTableSettings(app);
            table.setViewText(AxxViewport.WAITTEXT);
            model.removeAll();

            // The worker is created once and reused across reloads; cleanUp ends it.
            if (opThread == null) {
                opThread = new OpThread(getClass().getName(), 1);
                opThread.start();
            }

            opThread.addOp(new Operation() {
                public Object execute() {
                    try {
                        // Runs on the worker thread; any failure is logged, and the table keeps
                        // whatever rows were already added.
                        AxxIterator iter = (AxxIterator)get(id);
                        model.add(iter);
                    } catch (Throwable t) {
                        Logger.getLogger().error("Loading of DCC data failed or interrupted", t);
                    } finally {
                        // The finally block always returns to the Swing thread, so the wait cursor
                        // is reset and the wait text replaced even after a failure.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                desktopWindow.setCursor(null);
                                table.setViewText(model.getRowCount() != 0 ? null : "");
                            }
                        });
                    }
                    return null;
                }
            });

            setCached(true);
        }
    }

    /**
     * Builds the column filter from the constraints of the DCC bean for the page's MOID. It adds
     * defaults for Mode, Description and Active when they are missing, and always replaces Setup
     * with a constraint typed as Setup. The saved layout is then applied. On any failure the error
     * is logged, and table and model keep their old filter.
     */
    protected void readTableSettings(ApplicationContext app) {
        try {
            MOID moid = (MOID)app.get(MOID.class);
            MOID bean = BSLookup.getMBeanByAlias("DCC", moid.getResourceId());
            Filter tableFilter = new Filter(0, MgtUtil.getInstance().getConstraints(bean));

            if (!tableFilter.containsKey(MODE))
                tableFilter.put(MODE, new PropertyConstraint(null, null, true, false, false, false));

            if (!tableFilter.containsKey(DESCRIPTION))
                tableFilter.put(DESCRIPTION, new PropertyConstraint(null, null, true, false, false, false));

            if (!tableFilter.containsKey("Active"))
                tableFilter.put("Active", new PropertyConstraint(null, null, true, false, false, false));

            tableFilter.put("Setup", new PropertyConstraint(new Setup(), Setup.class.getName(), true, false, false, false));
            // retainAll keeps only the columns named in filter, which getComponent sets, so this
            // must run after the component is built.
            tableFilter.retainAll(filter);

            TableManager.getInstance().readTableSettings(getTableId(), ConvUtil.toArrayList(tableFilter), table, true);

            table.setConstraints(tableFilter);
            model.setFilter(tableFilter);
        } catch (Throwable t) {
            Logger.getLogger().error("Unable to get table constraints", t);
        }
    }

    public void pageWillBecomeInvisible() {
        // Ends any cell edit in progress before the layout is stored.
        table.editingStopped(null);
        TableManager.getInstance().storeTableSettings(getTableId(), table, true);

        try {
            // When the current activity is TRANSPARENCY_METRO, the page is marked uncached, which
            // drops its panel so the next visit rebuilds the table and reloads the data; an error
            // here is only logged.
            if (mgr.getCurrentActivity().equals("TRANSPARENCY_METRO"))
                setCached(false);
        } catch (Throwable t) {
            Logger.getLogger().error("Failed checking for next activity when moving from DCCEncapsulation page", t);
        }
    }

    public void cleanUp() {
        if (opThread != null)
            opThread.endThread();
    }

    public void refresh() {
        super.refresh();
        set("CLEAR_VALUE", "DccTable");
    }

    /**
     * Clearing the cache also empties and drops the panel, so getComponent builds a new table,
     * model and button; opThread survives and is reused.
     */
    public void setCached(boolean cached) {
        super.setCached(cached);

        if (!cached && panel != null) {
            panel.removeAll();
            panel = null;
        }
    }
}
