package no.dravivio.client.gui.table.cmd;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import no.dravivio.client.gui.table.AxxTable;

/**
 * Popup command that selects all rows of a table.
 */
public class SelectAll extends AbstractAction {

    private static final long serialVersionUID = 1L;

    private AxxTable table;

    public SelectAll(AxxTable table) {
        super("Select all");
        this.table = table;
    }

    public void actionPerformed(ActionEvent e) {
        table.selectAll();
    }
}
