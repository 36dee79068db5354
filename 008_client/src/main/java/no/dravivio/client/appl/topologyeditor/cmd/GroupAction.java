/*
 * Builds a new trunk from the links selected in the LinkPanel table, provided every selected row's
 * Origin label is "User defined". If any row fails that test, no trunk is made and an error dialog
 * is shown instead. Accepted rows are handed to the trunk folder of the topology tree model, which
 * adds the trunk under a generated name.
 */
package no.dravivio.client.appl.topologyeditor.cmd;

import java.util.Map;

import no.dravivio.client.appl.topologyeditor.models.TopologyTreeModel;
import no.dravivio.client.appl.topologyeditor.nodes.TrunkFolderTreeNode;
import no.dravivio.client.appl.topologyeditor.panels.LinkPanel;
import no.dravivio.client.gui.AxxTree;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.table.model.AxxPersistenceTableModel;
import no.dravivio.common.val.AxxStringEnum;

public class GroupAction extends AxxAction {

    public GroupAction() {
        super("Group", "New Trunk", "Group2.gif",
                "Adds the selected links to a trunk", null, 'T');
    }

    public AxxResult execute(AxxParam param) {
        LinkPanel panel = (LinkPanel) appContext.get(LinkPanel.class);
        AxxTable table = panel.getTable();
        int[] rows = table.getSelectedRows();
        // With nothing selected the action does nothing.
        if (rows.length > 0) {
            AxxTree tree = (AxxTree) appContext.get(AxxTree.class);
            TopologyTreeModel treeModel =
                    (TopologyTreeModel) tree.getModel();
            AxxPersistenceTableModel model =
                    (AxxPersistenceTableModel) table.getModel();
            Map[] links = new Map[rows.length];

            for (int i = 0; i < links.length; i++) {
                Map row = model.getRow(rows[i]);
                // The Origin value is cast to AxxStringEnum and its label must match exactly.
                boolean userDefined =
                        ((AxxStringEnum) row.get("Origin")).getLabel()
                        .equals("User defined");
                if (!userDefined) {
                    links = null;
                    break;
                }
                links[i] = row;
            }


            if (links != null) {
                TrunkFolderTreeNode node = treeModel.getTrunkFolder();
                // The name counts the folder's current children: with 2 trunks present the new one
                // is "Trunk 3".
                node.addTrunk(appContext, "Trunk " + (node.getChildCount() + 1),
                        links);
            } else {
                appContext.getDesktopWindow().showErrorDialog(
                        "Auto-generated links cannot be grouped in trunks.\n" +
                        "Please select user-defined links only.");
            }
        }
       // Returns null on every path, including after the error dialog.
       return null;
    }
}
