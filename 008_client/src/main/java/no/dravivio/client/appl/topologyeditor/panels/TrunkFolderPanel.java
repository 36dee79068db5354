/*
 * Trunk folder table panel whose delete(Map) selects the given row and then runs the inherited
 * delete on it.
 */
package no.dravivio.client.appl.topologyeditor.panels;

import java.util.Map;

import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.template.IEditOperations;

public class TrunkFolderPanel extends BasePanel implements IEditOperations {

    public TrunkFolderPanel(ApplicationContext pContext) {
        super(pContext);
    }

    /**
     * Select and delete the given row.
     */
    public void delete(Map row) {
        int pos = model.indexOf(row);
        table.setRowSelectionInterval(pos, pos);
        delete();
    }
}
