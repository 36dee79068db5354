package no.dravivio.client.gui.newxc;

import no.dravivio.client.gui.table.AxxTableStringCell;

/**
 * Text editor of the "Description" column of the cross-connect tables. It is registered by
 * column name, so a description is editable as text also while it has no value yet (a new
 * cross connect), when no editor could be found by the value's class.
 */
public class DescriptionEditor extends AxxTableStringCell {
    private static final long serialVersionUID = 1L;
}
