/*
 * Shows the links of one trunk, reusing LinkPanel's table but disabling group, add and set-end
 * operations. Loading filters by the trunk's MOID and is skipped when the trunk node has none.
 * Deleting only removes links from the trunk unless a row was not added in this panel; the user
 * may then also mark the same row deleted in the shared LinkModel.
 */
package no.dravivio.client.appl.topologyeditor.panels;

import java.util.Map;

import javax.swing.JOptionPane;

import no.dravivio.client.appl.topologyeditor.cmd.GroupAction;
import no.dravivio.client.appl.topologyeditor.models.LinkTableModel;
import no.dravivio.client.appl.topologyeditor.nodes.TrunkTreeNode;
import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.AxxTree;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.template.cmd.AddAction;
import no.dravivio.client.gui.template.fabric.cmd.SetAAction;
import no.dravivio.client.gui.template.fabric.cmd.SetZAction;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;

public class TrunkPanel extends LinkPanel {

    public TrunkPanel(ApplicationContext pContext) {
        super(pContext);
    }

    /**
     * Update operations.
     */
    public void updateOperations() {
        // The LinkPanel rules run first and are then overridden, so these four actions are always
        // disabled for a trunk.
        super.updateOperations();
        setEnabled(GroupAction.class, false);
        setEnabled(AddAction.class, false);
        setEnabled(SetAAction.class, false);
        setEnabled(SetZAction.class, false);
    }

    /**
     * Load data for given node. If there is no trunk id
     * it should not make a database fetch.
     */
    public void load(Object pSource) {
        TrunkTreeNode node = (TrunkTreeNode)pSource;
        // When the node's MOID is null, nothing is loaded and the model's cached flag is left
        // unchanged.
        if(node.getMOID() != null)
            super.load(pSource);
    }

    /**
     * Delete the selected rows, optionally also marking the links as
     * deleted in the link model.
     */
    public void delete() {
        int[] rows = table.getSelectedRows();
        boolean ok = true;
        // The loop stops at the first selected row that isn't a newly added one; a single such row
        // is enough to trigger the question.
        for (int i = 0; i < rows.length && ok; i++) {
            if (!model.isRowAdded(rows[i]))
                ok = false;
        }
        if(!ok)
        {
            DesktopWindow app = DesktopWindow.getDesktopWindow(getComponent());
            int res = app.showWarningDialog("Deleting the selected links will only remove it from this trunk.\n" +
                "Do you want to remove the link altogether?", JOptionPane.YES_NO_OPTION);
            if (res == JOptionPane.YES_OPTION)
            {
                // The shared link model is found in the context under "LinkModel"; rows not found
                // there, index -1, are skipped.
                LinkTableModel repository = (LinkTableModel)appContext.get("LinkModel");
                for (int i = 0; i < rows.length; i++) {
                    Map row = model.getRow(rows[i]);
                    int index = repository.indexOf(row);
                    if (index !=-1)
                        repository.markRowAsDeleted(index, true);
                }
            }
        }
        // The rows are removed from this trunk whichever answer is given, and the tree is
        // repainted to show the change.
        super.delete();
        ((AxxTree)appContext.get(AxxTree.class)).repaint();
    }

    /**
     * Get the where clause for fetching data.
     */
    public AttributeList getWhere() {
        AttributeList list = super.getWhere();
        // Narrows the base where clause to the current source trunk by adding its MOID as the Id
        // attribute.
        list.add(new Attribute("Id", ((TrunkTreeNode)source).getMOID()));
        return list;
    }
}
