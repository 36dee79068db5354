package no.dravivio.client.gui.table.cmd;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import no.dravivio.client.gui.table.AxxTable;

/**
 * Popup command that clears the selection of a table.
 */
public class ClearSelection extends AbstractAction {

    private static final long serialVersionUID = 1L;

    private AxxTable table;

    public ClearSelection(AxxTable table) {
        super("Clear selection");
        this.table = table;
    }

    public void actionPerformed(ActionEvent e) {
        table.clearSelection();
    }
}
