/*
 * Lists topological links and lets the user build them from free ports selected in the tree: add
 * creates one new row per selected port with that port as A end, while setA and setZ fill the A or
 * Z end of the selected rows. Both setters first check each pair of selected row and selected
 * port, in order, for matching layer rates and for identical A and Z ports, and write nothing if
 * any pair fails. Row selection refreshes the shared problem panel with the row's MOID, and
 * clicking the table clears any selection in that panel. updateOperations enables SetA and SetZ
 * only while a row is selected and AddAction is enabled.
 */
package no.dravivio.client.appl.topologyeditor.panels;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Map;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import no.dravivio.client.appl.topologyeditor.ProblemPanel;
import no.dravivio.client.appl.topologyeditor.cmd.GroupAction;
import no.dravivio.client.appl.topologyeditor.cmd.ValidateLinkAction;
import no.dravivio.client.appl.topologyeditor.models.LinkTableModel;
import no.dravivio.client.appl.topologyeditor.nodes.NeTreeNode;
import no.dravivio.client.appl.topologyeditor.nodes.PortTreeNode;
import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.table.IconRenderer;
import no.dravivio.client.gui.template.IEditOperations;
import no.dravivio.client.gui.template.cmd.AddAction;
import no.dravivio.client.gui.template.fabric.IFabricWindow;
import no.dravivio.client.gui.template.fabric.cmd.SetAAction;
import no.dravivio.client.gui.template.fabric.cmd.SetZAction;
import no.dravivio.client.gui.tree.MOIDTreeNode;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.MOID;

/**
 * Panel showing set of fabric objects, two fabric object can be added to form
 * a link.
 */
public class LinkPanel extends BasePanel implements IEditOperations {

    /**
     * super(pContext) runs before the field initializers, so selectionListener and mouseListener
     * already exist when they are registered below.
     */
    public LinkPanel(ApplicationContext pContext) {
        super(pContext);
        ResourceService svc = ResourceService.getInstance();
        // Renders the ConfigurationState column as an icon only, mapping each of the three state
        // strings to its image.
        IconRenderer r = new IconRenderer();
            r.setShowText(false);
            r.add("error(0)", svc.getImage("tiny/Error2.gif"));
            r.add("ok(1)", svc.getImage("tiny/Blank.gif"));
            r.add("unknown(2)", svc.getImage("tiny/Unknown.gif"));
        table.addRenderer("ConfigurationState", r);
        // The setup is saved and loaded under this id, which TrunkPanel inherits through its
        // constructor.
        setTableId("TopologyEditor.BasePanel");
        table.getSelectionModel().addListSelectionListener(selectionListener);
        table.addMouseListener(mouseListener);
        // Registers this table in the application context under the key
        // ValidateLinkAction.ValidateTable.
        appContext.add(ValidateLinkAction.ValidateTable, table);
    }

    /**
     * Listener for row selection.
     */
    ListSelectionListener selectionListener = new ListSelectionListener() {
        public void valueChanged(ListSelectionEvent e) {
            int row = table.getSelectedRow();
            // The problem panel is refreshed only once the selection has stopped adjusting. When no
            // row is selected, a null MOID is passed.
            if (!e.getValueIsAdjusting()) {
                MOID moid= null;
                if(row >-1 )
                    moid = (MOID)((LinkTableModel)model).getUserData(row);
                // The problem panel is looked up in the shared context each time, and the refresh
                // is skipped when none is registered.
                ProblemPanel pp = (ProblemPanel)appContext.get("TOPOLOGY_PROBLEM_PANEL");
                if(pp != null)
                    pp.refresh(moid);
            }
        }
    };

    /**
     * Only mouseClicked does anything; the other four methods exist because MouseListener requires
     * them.
     */
    private MouseListener mouseListener = new MouseListener() {
        public void mouseClicked(MouseEvent arg0) {
            ProblemPanel pp = (ProblemPanel)appContext.get("TOPOLOGY_PROBLEM_PANEL");
            // A click only has an effect when the problem panel has selected rows; that selection
            // is cleared and ValidateConnection is then enabled only if link rows are selected.
            if(pp.getTable().getSelectedRows().length>0){
                pp.getTable().clearSelection();
                appContext.setActionEnabled(new String[]{"ValidateConnection"},table.getSelectedRows().length>0);
            }
        }

        public void mouseEntered(MouseEvent arg0) {

        }

        public void mouseExited(MouseEvent arg0) {

        }

        public void mousePressed(MouseEvent arg0) {

        }

        public void mouseReleased(MouseEvent arg0) {

        }
    };

    /**
     * Add ports represented by selected rows in tree table.
     */
    public void add() {
        DesktopWindow app = DesktopWindow.getDesktopWindow(getComponent());
        // The free ports come from the desktop window, which is cast to IFabricWindow.
        Object[] items = ((IFabricWindow)app).getSelectedFreeObjects();
        int[] rows = table.getSelectedRows();
        // Row count before adding, used below as the first index of the new rows.
        int start = model.getRowCount();

        /*
         * If rows are selected and there is a free Z port cell, the selected
         * ports are set as Z ports. Otherwise a new link is added for each
         * selected port, with the port as A port.
         */
        table.editingStopped(null);
        // getFirstFreeCellInColumn returns null when no ZPort cell is free, so add then falls
        // through to creating new rows.
        if ( rows.length > 0 && (getFirstFreeCellInColumn("ZPort") != null)) {
            setZ();
        }
        else {
            for (int i=0;i<items.length;i++) {
                // Each selected port gets its own temporary row holding its MOID, the MOID of its
                // parent NE node and a generated label. LayerRate is set only when the port
                // reports an SDH rate.
                Map row = ((LinkTableModel)model).addTemporaryRow();
                row.put("APort", ((MOIDTreeNode)items[i]).getMOID());
                row.put("ANe", ((NeTreeNode)((MOIDTreeNode)items[i]).getParent()).getMOID());
                row.put("UserLabel", "Link " + model.getRowCount());
                AxxEnum sdhRate = ((PortTreeNode)items[i]).getSdhRate();
                if (sdhRate !=null) {
                    row.put("LayerRate", ((PortTreeNode)items[i]).getSdhRate());
                }
            }
            // The new rows run from start to end. For example, with 5 existing rows and 2 ports,
            // and one row added per port, rows 5 to 6 are selected and row 6 is scrolled into
            // view.
            int end = model.getRowCount() - 1;
            table.setRowSelectionInterval(start, end);
            table.setVisibleRow(end);
            showInfo();
        }
    }

    /**
     * Set A port in selected rows to selected ports in tree table.
     */
    public void setA() {
        DesktopWindow app = DesktopWindow.getDesktopWindow(getComponent());
        Object[] items = getSelectedFreeObjects();
        int[] rows = table.getSelectedRows();
        // Rows and ports are paired by position, and extra rows or extra ports are ignored; 3
        // selected rows and 2 ports check only the first 2 rows.
        int num = Math.min(rows.length, items.length);
        boolean valid = true;
        Object[] selectedObjects = getSelectedFreeObjects();
        for (int i = 0; i< num; i++) {
            Map row = model.getRow(rows[i]);

            AxxEnum sdhRate = (AxxEnum)row.get("LayerRate");
            // The rates are compared only when both the row and the port have one; if either is
            // missing, the pair passes this check.
            if(sdhRate != null && ((PortTreeNode)items[i]).getSdhRate() != null)
            {
                AxxEnum sdhRate2 = ((PortTreeNode)items[i]).getSdhRate();
                int value1 = 0;
                int value2 = 0;
                // A value from the AXXCOMMON LayerRate constraint is lowered by 24 before the
                // comparison, so a value of 30 there equals a value of 6 from another constraint.
                if(sdhRate.getConstraint().getConstraintId().equals("no.dravivio.im.AXXCOMMON.LayerRate"
                    ))
                    value1 = sdhRate.value() - 24;
                else
                    value1 = sdhRate.value();

                if(sdhRate2.getConstraint().getConstraintId().equals("no.dravivio.im.AXXCOMMON.LayerRate"))
                    value2 = sdhRate2.value() - 24;
                else
                    value2 = sdhRate2.value();
                if(value1 != value2)
                {
                   valid = false;
                   // The first failing pair shows a single error and ends the loop, and valid
                   // stays false so no row is changed.
                   app.showErrorDialog("Layer rate on ports is not equal!");
                   break;
                }
            }

            MOID aport = (MOID)row.get("ZPort");
            // Each checked row's Z port is compared with its paired selected port.
            if(aport != null && aport.equals(((PortTreeNode)selectedObjects[i]).getMOID()))
            {
               valid = false;
               app.showErrorDialog("A port cannot be equal to Z port!");
               break;
            }
        }
        // The A columns are written only after every pair has passed; ports are fetched again here
        // rather than reusing items.
        if(valid)
            setSelectedRows("APort", "ANe", getSelectedFreeObjects());
    }

    /**
     * Set Z port in selected rows to selected ports in tree table.
     */
    public void setZ() {
        DesktopWindow app = DesktopWindow.getDesktopWindow(getComponent());
        Object[] items = getSelectedFreeObjects();
        int[] rows = table.getSelectedRows();
        // The same position-based pairing as in setA: only min(rows, ports) pairs are checked.
        int num = Math.min(rows.length, items.length);
        boolean valid = true;
        Object[] selectedObjects = getSelectedFreeObjects();
        for (int i = 0; i< num; i++) {
            Map row = model.getRow(rows[i]);
            AxxEnum sdhRate = (AxxEnum)row.get("LayerRate");
            if(sdhRate != null && ((PortTreeNode)items[i]).getSdhRate() != null)
            {
                AxxEnum sdhRate2 = ((PortTreeNode)items[i]).getSdhRate();
                int value1 = 0;
                int value2 = 0;
                if(sdhRate.getConstraint().getConstraintId().equals("no.dravivio.im.AXXCOMMON.LayerRate"))
                    value1 = sdhRate.value() - 24;
                else
                    value1 = sdhRate.value();
                // The same 24 shift as in setA keeps the two rates on a common scale.
                if(sdhRate2.getConstraint().getConstraintId().equals("no.dravivio.im.AXXCOMMON.LayerRate"))
                    value2 = sdhRate2.value() - 24;
                else
                    value2 = sdhRate2.value();
                if(value1 != value2)
                {
                   valid = false;
                   app.showErrorDialog("Layer rate on ports is not equal!");
                   break;
                }
            }
            // The mirror of the check in setA: each row's A port is compared with its paired
            // selected port.
            MOID aport = (MOID)row.get("APort");
            if(aport.equals(((PortTreeNode)selectedObjects[i]).getMOID()))
            {
               valid = false;
               app.showErrorDialog("A port cannot be equal to Z port!");
               break;
            }
        }
        // Only reached when every checked pair has passed, and the ZPort and ZNe columns are then
        // filled from selectedObjects.
        if(valid)
            setSelectedRows("ZPort", "ZNe", selectedObjects);
    }

    /**
     * Update the enabled state of the operations.
     */
    public void updateOperations() {
        super.updateOperations();
        boolean flag = (table.getSelectedRow() != -1);
        // With no application context, addEnabled is false, so SetA and SetZ stay disabled.
        boolean addEnabled = (appContext != null) ?
            appContext.getAction(AddAction.class).isEnabled() : false;
        setEnabled(SetAAction.class, flag && addEnabled);
        setEnabled(SetZAction.class, flag && addEnabled);
        // Group needs only a selected row and does not depend on AddAction.
        setEnabled(GroupAction.class, flag);
    }
}
