package no.dravivio.client.appl.mgttree;

import no.dravivio.mgt.MOID;

/**
 * Told when the user selects a managed object in the management tree.
 */
public interface ManagementTreeSelectionListener {
    /**
     * @param moid the selected object, or null when the selection was cleared
     */
    void treeSelection(MOID moid);
}
