/*
 * Shows DCC transparency cross-connections in a wizard page table backed by the
 * "TransparencyTable" data. getComponent builds the panel, table and model once.
 * pageWillBecomeVisible reads table constraints and stored column settings, clears the model and
 * queues the row load on one background OpThread. It then marks the page cached, so later visits
 * skip the reload until setCached(false). Edits pass through the anonymous model, which for the
 * dcc_b column can queue a reread of Usage and the edited column, and cleanUp ends the worker.
 */
package no.dravivio.client.appl.mcn.pages;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import no.dravivio.bs.BSLookup;
import no.dravivio.client.gui.AxxScrollPane;
import no.dravivio.client.gui.AxxViewport;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.border.AxxFormBorder;
import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.table.AxxTableColumnModel;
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
import no.dravivio.common.val.AxxMOIDEnum;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;

public class TransparencyPage extends WorkflowPage implements ICleanUp {
    protected String TABLE_ID;
    private static final String USAGE = "Usage";
    AxxTable table;
    private WorkflowTableModel model;
    /**
     * Created lazily in pageWillBecomeVisible and shared by the initial load and the rereads
     * queued from setValueAt; cleanUp ends it.
     */
    protected OpThread opThread;
    protected JPanel center;
    private Filter filter;
    /**
     * Assigned in pageWillBecomeVisible, which has to run before the dcc_b reread path in
     * setValueAt sets its cursor.
     */
    DesktopWindow app;

    public String getId() {
        return "TRANSPARENCY";
    }

    public Icon getSmallIcon() {
        return ResourceService.getInstance().getImage("hw/IPInband.gif");
    }

    public String getName() {
        return "DCC Transparency";
    }

    public Icon getIcon() {
        return ResourceService.getInstance().getImage("48x48/IPInband.gif");
    }

    public String getDescription() {
        return "This step allows you to set up transparent DCC channels." +
                " The traffic will be cross connected from one DCC channel to another," +
                " and will not be terminated in the network element for management purposes.";
    }

    /**
     * Returns a new Filter on each call. setValueAt calls this method again on every edit instead
     * of using the stored filter field, so an override decides whether the reread runs.
     */
    protected Filter getFilter() {
        return new Filter(
                0,
                new String[]{
                        "Id",
                        "DCC_A",
                        "DCC_B",
                        "DccType"
                }
        );
    }

    protected String getTableId() {
        return "AV-Transparency";
    }

    /**
     * AxxMOIDEnum instances are matched on getValue, so two distinct enum objects holding the same
     * value count as equal; any other type falls back to a.equals(b).
     */
    final boolean isEqual(Object a, Object b) {
        if (a instanceof AxxMOIDEnum && b instanceof AxxMOIDEnum) {
            return ((AxxMOIDEnum) a).getValue().equals(((AxxMOIDEnum) b).getValue());
        }
        return a.equals(b);
    }

    public Component getComponent() {
        // Building happens only while panel is null; once it is set, later calls return the
        // existing component unchanged.
        if (panel == null) {
            super.getComponent();

            filter = getFilter();
            TABLE_ID = getTableId();

            center = new JPanel(new GridBagLayout());
            center.setOpaque(false);

            table = new AxxTable();
            ((AxxTableColumnModel) table.getColumnModel()).setFilter(filter);
            table.setModel(model = new WorkflowTableModel(mgr, "TransparencyTable", null) {
                AxxIterator iterator;

                public boolean setValueAt(final Object value, final String columnId, final int row) {
                    boolean set = super.setValueAt(value, columnId, row);
                    // The column test ignores case, so an edit reported for column "DCC_B" also
                    // triggers the reread.
                    if (TransparencyPage.this.getFilter().containsKey(USAGE) && "dcc_b".equalsIgnoreCase(columnId)) {
                        app.setCursor(Cursor.WAIT_CURSOR);
                        try {
                            // If this call fails, the wait cursor is reset and no reread is queued.
                            iterator = (AxxIterator) mgr.get("TransparencyTable");
                        }
                        catch (Throwable t) {
                            Logger.getLogger().error("Could not get Transparency table iterator", t);
                            app.setCursor(null);
                            return set;
                        }
                        // The reread runs on opThread off the Swing thread, and the wait cursor
                        // set above stays until the event-thread task at its end resets it.
                        opThread.addOp(new Operation() { // catch usage events!
                            public Object execute() {
                                while (iterator.hasNext()) {
                                    Object[] array = iterator.next_n(10);
                                    for (int i = 0; i < array.length; i++) {
                                        String[] names = ((AttributeList) array[i]).getNames();
                                        Attribute id = ((AttributeList) array[i]).getAttribute("Id");
                                        for (int j = 0; j < names.length; j++) {
                                            // Only Usage and the attribute whose name equals
                                            // columnId exactly are compared; this match is
                                            // case-sensitive, unlike the dcc_b test above.
                                            if (names[j].equals(USAGE) || names[j].equals(columnId)) {
                                                int rowIndex = getRowIndex("Id", id.getValue().toString());
                                                Object att = ((AttributeList) array[i]).getAttribute(names[j]).getValue();
                                                Object v = getValueAt(rowIndex, getColumnIndex(names[j]));
                                                if (!isEqual(v, att)) {
                                                    // Only differing values are written, and through
                                                    // setValueAtBypass: setValueAt here would run this
                                                    // override again and, for dcc_b, queue another
                                                    // reread.
                                                    setValueAtBypass(att, names[j], rowIndex);
                                                }
                                            }
                                        }
                                    }
                                }
                                // Posted to the event thread because this operation runs on the
                                // worker thread.
                                SwingUtilities.invokeLater(new Runnable() {
                                    public void run() {
                                        app.setCursor(null);
                                        table.repaint();
                                    }
                                });
                                return null;
                            }
                        });
                    }
                    return set;
                }
            });

            table.installDefaultCells();

            table.setAlternateForeground(true);

            AxxScrollPane scrollPane = new AxxScrollPane(table);
            scrollPane.setBorder(new AxxFormBorder());
            center.add(scrollPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            addCenter(center);
        }
        return panel;
    }

    public void pageWillBecomeVisible() {
        // Loads only when not cached; setCached(true) below keeps the existing rows on later
        // visits until setCached(false) is called.
        if (!isCached()) {
            app = getApplicationContext().getDesktopWindow();

            // A failed constraints or settings lookup is only logged, and the row load below still
            // runs.
            try {
                MOID moid = (MOID) (getApplicationContext().get(MOID.class));
                MOID m = BSLookup.getMBeanByAlias("TRANSPARENCY", moid.getResourceId());
                table.setConstraints(MgtUtil.getInstance().getConstraints(m));
                TableManager.getInstance().readTableSettings(TABLE_ID, ConvUtil.toArrayList(filter), table, true);
            }
            catch (Throwable t) {
                Logger.getLogger().error("Unable to get table constraints", t);
            }

            model.removeAll();

            table.setViewText(AxxViewport.WAITTEXT);
            app.setCursor(Cursor.WAIT_CURSOR);
            if (opThread == null) {
                opThread = new OpThread(getClass().getName(), 1);
                opThread.start();
            }
            opThread.addOp(new Operation() {
                public Object execute() {
                    try {
                        AxxIterator iter = (AxxIterator) TransparencyPage.this.get("TransparencyTable");
                        model.add(iter);
                    }
                    catch (Throwable t) {
                        Logger.getLogger().error("Loading of DCC Transparency data failed", t);
                        // Returning here still runs the finally block, so the cursor and view text
                        // are restored after a failed load as well.
                        return null;
                    }
                    finally {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                // With rows present the view text is cleared with null; an empty
                                // result shows an empty string instead of the waiting text.
                                table.setViewText(
                                        model.getRowCount() != 0 ? null : "");
                                app.setCursor(null);
                            }
                        });
                    }
                    return null;
                }
            });
            // Set as soon as the load is queued, not when it finishes, so a failed load is not
            // retried on the next visit.
            setCached(true);
        }
    }

    public void pageWillBecomeInvisible() {
        // Ends any cell edit in progress so its value reaches the model before the column settings
        // are saved.
        table.editingStopped(null);
        TableManager.getInstance().storeTableSettings(TABLE_ID, table, true);
    }

    public void cleanUp() {
        if (opThread != null) {
            opThread.endThread();
        }
    }

    public void setCached(boolean cached) {
        super.setCached(cached);
        // Clearing the flag also sends CLEAR_VALUE for TransparencyTable through set; a failure
        // there is only logged and the flag stays cleared.
        if (!cached) {
            try {
                set("CLEAR_VALUE", "TransparencyTable");
            }
            catch (Throwable t) {
                Logger.getLogger().error("could not reset transparency table data", t);
            }
        }
    }
}
