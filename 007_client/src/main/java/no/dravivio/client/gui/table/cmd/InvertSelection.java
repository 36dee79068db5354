package no.dravivio.client.gui.table.cmd;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import no.dravivio.client.gui.table.AxxTable;

/**
 * Popup command that inverts the selection of a table.
 */
public class InvertSelection extends AbstractAction {

    private static final long serialVersionUID = 1L;

    private AxxTable table;

    public InvertSelection(AxxTable table) {
        super("Invert selection");
        this.table = table;
    }

    public void actionPerformed(ActionEvent e) {
        table.invertSelection();
    }
}
