package no.dravivio.client.gui.table;

/**
 * A cell renderer or editor that adapts to the property constraint of the cell it shows.
 */
public interface IAxxTableCellConstraints {

    void setRendererConstraints(PropertyConstraint pc);

    void setEditorConstraints(PropertyConstraint pc);
}
