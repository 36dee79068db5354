package no.dravivio.client.appl.topologyeditor.panels;

import java.util.ArrayList;

import javax.swing.JPopupMenu;

import no.dravivio.client.appl.topologyeditor.TopologyEditor;
import no.dravivio.client.appl.topologyeditor.models.BaseTableModel;
import no.dravivio.client.appl.topologyeditor.nodes.ITopologyTreeNode;
import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.template.IClipboardOperations;
import no.dravivio.client.gui.template.ISelectOperations;
import no.dravivio.client.gui.template.fabric.FabricPanel;
import no.dravivio.mgt.AttributeList;

/**
 * Base class for the table panels of the topology editor.
 */
public class BasePanel extends FabricPanel
    implements ISelectOperations, IClipboardOperations {

    public BasePanel(ApplicationContext pContext) {
        setApplicationContext(pContext);
        table.installDefaultFocusListener();
        TopologyEditor app = (TopologyEditor) pContext.getDesktopWindow();
        if (!app.isEditable()) {
            // Remove the editing entries from the popup menu
            JPopupMenu popup = table.getPopupMenu();
            // Entries are removed from the highest index down, because each removal shifts later
            // entries up; removing index 2 first would move the entry at 3 to 2.
            popup.remove(4);
            popup.remove(3);
            popup.remove(2);
        }
    }

    /**
     * Load data only once, while the model is not cached.
     */
    public void load(Object pSource) {
        // The cached flag lives on the model, and each tree node brings its own model, so a node's
        // data is fetched only the first time its page is loaded.
        if (!((BaseTableModel)model).isCached()) {
            super.load(pSource);
            ((BaseTableModel)model).setCached(true);
        }
    }

    /**
     * Use the model of the shown tree node.
     */
    public void pageWillBecomeVisible(Object pSource) {
        super.pageWillBecomeVisible(pSource);
        ITopologyTreeNode node = (ITopologyTreeNode) pSource;
        BaseTableModel model = (BaseTableModel)node.getModel();
        // pSource must be an ITopologyTreeNode. The table switches to that node's model before the
        // table setup is loaded, so the setup and the cached flag in load follow the node.
        setModel(model);
        loadTableSetup();
    }

    /**
     * Implemented from ISelectOperations
     */
    public ArrayList getSelect() {
        return ((BaseTableModel)getModel()).getSelect();
    }

    /**
     * Implemented from ISelectOperations
     */
    public AttributeList getWhere() {
        return ((BaseTableModel)getModel()).getWhere();
    }

    /**
     * Clear selection and save the table setup.
     */
    public void pageWillBecomeInvisible() {
        // The selection is cleared first, so selected row indices do not carry over to the next
        // node's model once the model is swapped.
        table.clearSelection();
        saveTableSetup();
        super.pageWillBecomeInvisible();
    }

    /**
     * Save table configuration.
     */
    public void saveTableSetup() {
        super.saveTableSetup();
    }
}
