package no.dravivio.client.gui.filter;

import java.util.EventListener;

/**
 * Told when a row (a field) of a table filter page is selected, or when its values change.
 */
public interface FilterRowListener extends EventListener {

    void rowSelected(String rowId);

    void rowEdited(String rowId);
}
