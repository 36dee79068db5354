package no.dravivio.client.gui.filter;

import javax.swing.JComponent;

import no.dravivio.common.Env;
import no.dravivio.common.ICallback;

/**
 * A picker of values for a field of a filter: each value the user picks is passed to the
 * selection callback.
 */
public interface IPossibleValueUI {

    JComponent getPossibleValueUI();

    void setSelectionCallback(ICallback callback);

    /**
     * Prepares the picker with settings of the field.
     */
    void init(Env config);
}
