package no.dravivio.client.appl.attributes;

import no.dravivio.client.gui.table.AxxTableModel;

/**
 * The table model of the attributes viewer's children view: one row per child object of a
 * group (managed object class), holding the child's attributes; the columns are those of the
 * group's filter. Rows are saved through the viewer's provider, one child at a time.
 */
public class ChildrenTableModel extends AxxTableModel {
    private static final long serialVersionUID = 1L;

    public ChildrenTableModel() {
        super();
    }
}
