/*
 * Shows the problems whose "Root" is the given link, taken batch by batch from the problem manager
 * into a table limited to the FILTER columns. The panel registers itself under CONTEXT_ID, where
 * PortTree finds it, and the table as "ProblemTable". On a final selection change, FixAction is
 * enabled only if every selected row is in the auto-fixable category. Any selection also disables
 * several editor actions by name. Column settings are read in the constructor and stored in
 * cleanUp, and postFixOperations repeats the last query.
 */
package no.dravivio.client.appl.topologyeditor;

import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import no.dravivio.bs.BSLookup;
import no.dravivio.client.appl.topologyeditor.cmd.FixAction;
import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.AxxScrollPane;
import no.dravivio.client.gui.ClosePane;
import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.table.AxxTableModel;
import no.dravivio.client.gui.table.TableManager;
import no.dravivio.client.gui.template.IFixable;
import no.dravivio.client.util.ConvUtil;
import no.dravivio.client.util.Filter;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.ICleanUp;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.problem.ProblemHelper;
import no.dravivio.im.common.problem.ProblemManagerMBean;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;

/**
 * Show problems for the selected link. The table is filtered by the link moid.
 */
public class ProblemPanel extends ClosePane implements ICleanUp, IFixable {
    public static final String CONTEXT_ID = "TOPOLOGY_PROBLEM_PANEL";

    /**
     * Used both as the table filter and as the attribute list of the query; handleSelection needs
     * "Category" among them.
     */
    private static final String FILTER[] = { "Id", "TimeStamp", "Description", "Details", "Impact", "Category" };

    private AxxTableModel model = new AxxTableModel();
    private AxxTable table = new AxxTable(model);
    private AxxScrollPane scrollPane = new AxxScrollPane(table);
    private ApplicationContext appContext;
    /**
     * Remembered so postFixOperations can reload the same link; null leaves the table empty.
     */
    private MOID lastLink;
    private String[] availableActions = { "" };
    private ListSelectionListener selectionListener = new ListSelectionListener() {
        public void valueChanged(ListSelectionEvent e) {
            // Skips intermediate events of a drag so handleSelection runs once for the final
            // selection.
            if (!e.getValueIsAdjusting()) {
                handleSelection();
            }
        }
    };

    public ProblemPanel(ApplicationContext appContext) {
        super("Problem table");
        this.appContext = appContext;

        appContext.add(CONTEXT_ID, this);
        appContext.add("ProblemTable", table);

        // Fix starts disabled until auto-fixable rows are selected.
        appContext.setActionEnabled(FixAction.class, false);

        model.setFilter(new Filter(0, FILTER));
        table.installDefaultCells();
        table.setEditable(false);
        table.getSelectionModel().addListSelectionListener(selectionListener);
        // Uses the same key that cleanUp stores under, so saved settings come back on the next
        // construction.
        TableManager.getInstance().readTableSettings(CONTEXT_ID, null, table, true);
        setComponent(scrollPane);
    }

    public void refresh(MOID linkId) {
        lastLink = linkId;
        // Cleared before querying, so refresh(null) simply empties the table.
        model.removeAll();

        if (linkId != null) {
            ProblemManagerMBean pm = (ProblemManagerMBean) BSLookup.getProblemManager();
            AttributeList where = new AttributeList();
            where.add("Root", linkId);
            AxxIterator i = pm.query(1, FILTER, where);
            // Each next_n call fetches up to this many rows; the loop continues until the iterator
            // reports no more.
            int size = i.getPreferredBatchSize();
            while (i.hasNext()) {
                Object[] data = i.next_n(size);
                for (int j = 0; j < data.length; j++) {
                    AttributeList row = (AttributeList) data[j];
                    model.add(ConvUtil.toMap(row));
                }
            }
        }
    }

    public void cleanUp() {
        TableManager.getInstance().storeTableSettings(CONTEXT_ID, table, true);
    }

    public void postFixOperations() {
        refresh(lastLink);
    }

    /**
     * Check the selected problems in the table and set enabled auto fix if all
     * selected are auto fixable.
     */
    private void handleSelection() {
        int rows[] = table.getSelectedRows();
        // Looked up by identifier and used as a view index, matching what getValueAt expects;
        // Swing throws IllegalArgumentException if no column has that identifier.
        int col = table.getColumnModel().getColumnIndex("Category");
        boolean foundFalse = false;
        // Stops at the first row that is not auto-fixable. Categories [auto, auto] leave Fix
        // enabled; [auto, manual, auto] disable it at the second row and skip the third.
        for (int i = 0; i < rows.length && !foundFalse; i++) {
            AxxEnum enumerator = (AxxEnum) table.getValueAt(rows[i], col);
            if (new Integer(enumerator.value()).equals(ProblemHelper.CAT_AUTO_FIXABLE)) {
                appContext.setActionEnabled(FixAction.class, true);
            } else {
                appContext.setActionEnabled(FixAction.class, false);
                foundFalse = true;
            }
        }
        // With no rows the loop never runs, so Fix is disabled explicitly here.
        if (rows.length == 0) {
            appContext.setActionEnabled(FixAction.class, false);
        } else {
            appContext.setActionEnabled(new String[] { "ValidateConnection", "SetA", "SetZ", "Delete", "Add" }, false);
        }
    }

    /**
     * PortTree reads this to clear the problem selection when a non-element node is clicked.
     */
    public JTable getTable() {
        return table;
    }
}
