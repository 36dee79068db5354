package no.dravivio.client.gui.wfwizard.pages;

import no.dravivio.client.util.GUIMOID;
import no.dravivio.im.common.wfm.WFEngine;
import no.dravivio.mgt.MOID;

/**
 * The last page of a network element workflow: the changes to the chosen element.
 */
public class SummaryPage extends SimpleSummaryPage {

    public String getDescription() {
        Object ne = mgr != null ? get(WFEngine.ATT_NE) : null;
        String label = ne instanceof MOID ? GUIMOID.getInstance((MOID) ne).getLabel() : "the network element";
        return "These changes will be made to " + label + " when you commit them.";
    }
}
