package no.dravivio.client.gui.table;

import java.util.EventListener;

import no.dravivio.client.gui.AxxCellEvent;

/**
 * Told when the mouse enters, moves inside or leaves a cell of an AxxTable.
 */
public interface IAxxCellListener extends EventListener {

    void cellEntered(AxxCellEvent e);

    void insideCell(AxxCellEvent e);

    void cellExited(AxxCellEvent e);
}
