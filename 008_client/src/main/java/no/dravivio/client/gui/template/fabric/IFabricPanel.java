package no.dravivio.client.gui.template.fabric;

import no.dravivio.client.gui.template.IPanel;

/**
 * A page of a fabric window whose rows have an A and a Z end, set from the selected free items.
 */
public interface IFabricPanel extends IPanel {

    /** Sets the A end of the selected rows from the selected free items. */
    void setA();

    /** Sets the Z end of the selected rows from the selected free items. */
    void setZ();
}
