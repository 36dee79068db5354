package no.dravivio.client.gui.wfwizard;

import java.util.Map;

import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import no.dravivio.client.gui.table.AxxTableModel;
import no.dravivio.common.ICleanUp;
import no.dravivio.common.Logger;
import no.dravivio.im.common.wfm.WFEngine;

/**
 * Writes the id of the row selected in a table to a workflow attribute (such as the current
 * element of a list the next tables depend on).
 */
public class WorkflowTableSelectionListener implements ListSelectionListener, ICleanUp {
    private final JTable table;
    private final WFEngine mgr;
    private final String attribute;

    public WorkflowTableSelectionListener(JTable table, WFEngine mgr, String attribute) {
        this.table = table;
        this.mgr = mgr;
        this.attribute = attribute;
    }

    /** Stops listening to the table. */
    public void cleanUp() {
        table.getSelectionModel().removeListSelectionListener(this);
    }

    public void valueChanged(ListSelectionEvent e) {
        if (e.getValueIsAdjusting()) {
            return;
        }
        int row = table.getSelectedRow();
        if (row < 0 || !(table.getModel() instanceof AxxTableModel)) {
            return;
        }
        Map data = ((AxxTableModel) table.getModel()).getRow(row);
        try {
            mgr.set(attribute, data.get(WorkflowTableModel.ID));
        } catch (RuntimeException ex) {
            Logger.getLogger().error("Unable to set " + attribute, ex);
        }
    }
}
