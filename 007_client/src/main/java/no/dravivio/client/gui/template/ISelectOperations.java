package no.dravivio.client.gui.template;

/**
 * Selection operations of the active table of a window (Select All, Invert Selection, Clear
 * Selection and Cell Selection actions).
 */
public interface ISelectOperations {

    void selectAll();

    void invertSelection();

    void clearSelection();

    /**
     * Switches between selecting rows and selecting cells.
     */
    void toggleCellSelection();
}
