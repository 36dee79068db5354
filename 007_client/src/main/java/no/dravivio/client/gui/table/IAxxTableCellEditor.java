package no.dravivio.client.gui.table;

/**
 * A cell editor that tells how many clicks start editing.
 */
public interface IAxxTableCellEditor {

    int getClickCountToStart();
}
