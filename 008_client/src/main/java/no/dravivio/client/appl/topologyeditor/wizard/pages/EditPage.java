/*
 * Builds the wizard page that lists discovered links in a table where the user picks an operation
 * per link. getComponent builds, once, a workflow table model bound to the "DiscoveryResult" table
 * through the page's engine mgr, the table, and per-column constraints. On its first showing only,
 * pageWillBecomeVisible restores column settings, shows a waiting text and queues an operation
 * that fetches rows and then clears that text on the Swing event thread. The inner model turns
 * each attribute list into one row, keeping only filtered names and wrapping MOIDs and conflict
 * texts for display.
 */
package no.dravivio.client.appl.topologyeditor.wizard.pages;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import no.dravivio.client.appl.topologyeditor.wizard.TopologyDiscoveryWizard;
import no.dravivio.client.gui.AppOperation;
import no.dravivio.client.gui.AxxScrollPane;
import no.dravivio.client.gui.AxxViewport;
import no.dravivio.client.gui.table.AxxMessageCell;
import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.table.AxxTableColumnModel;
import no.dravivio.client.gui.table.PropertyConstraint;
import no.dravivio.client.gui.table.TableManager;
import no.dravivio.client.gui.wfwizard.WorkflowPage;
import no.dravivio.client.gui.wfwizard.WorkflowTableModel;
import no.dravivio.client.util.ConvUtil;
import no.dravivio.client.util.Filter;
import no.dravivio.client.util.GUIMOID;
import no.dravivio.common.OrderedMap;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.wfm.WFEngine;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;

public class EditPage extends WorkflowPage {
    /**
     * These names are used by the filter, the constraint map and the row conversion, so they must
     * match the incoming attribute names exactly.
     */
    private static final String OPERATION = "Operation";
    private static final String CONFLICT_DESCRIPTION = "Conflict Description";

    /**
     * Gives the column order and is passed to the model as its filter, which decides which
     * attributes become row entries.
     */
    private static final Filter COLUMNS = new Filter(0, new Object[] { "Id", OPERATION, "UserLabel",
            "Direction", "APort", "ANe", "ZPort", "ZNe", "DiscoveredUsing", "LayerRate", CONFLICT_DESCRIPTION,
            "PhysicalMedia" });
    private WorkflowTableModel model;
    private AxxTable table;

    /**
     * Returns the component used for displaying the contents of this wizard.
     */

    public Component getComponent() {
        if (panel == null) {
            super.getComponent();
            panel = new JPanel(new BorderLayout());

            model = new EditTableModel(mgr, "DiscoveryResult", COLUMNS);
            table = new AxxTable(model);

            AxxScrollPane sp = new AxxScrollPane(table);
            panel.add(sp, BorderLayout.CENTER);

            // Installed before the conflict column gets its own renderer and editor below.
            table.installDefaultCells();

            // One cell object acts as both renderer and editor for the conflict column, which
            // holds the LongMessage values built in add.
            AxxMessageCell messageCell = new AxxMessageCell();
            table.addRenderer(CONFLICT_DESCRIPTION, messageCell);
            table.addEditor(CONFLICT_DESCRIPTION, messageCell);
            ((AxxTableColumnModel) table.getColumnModel()).setFilter(COLUMNS);

            // Every column first gets one shared default constraint with no type. The puts below
            // replace entries for Operation, UserLabel and the conflict column, so the defaults
            // must be filled in first.
            HashMap map = new HashMap();
            PropertyConstraint dummy = new PropertyConstraint(null, null, false, false, false, false);
            Iterator iter = COLUMNS.keySet().iterator();

            while (iter.hasNext()) {
                map.put(iter.next(), dummy);
            }

            // Operation and UserLabel get a value type and true as the third argument, unlike the
            // default.
            map.put(OPERATION, new PropertyConstraint(null, AxxEnum.class.getName(), true, false, false, false));
            map.put("UserLabel", new PropertyConstraint(null, String.class.getName(), true, false, false, false));
            // Reassigning dummy creates a new object; map entries that already hold the earlier
            // default keep it.
            dummy = new PropertyConstraint(null, AxxEnum.class.getName(), false, false, false, false);
            dummy.setHyperlink(true);
            map.put(CONFLICT_DESCRIPTION, dummy);

            table.setConstraints(map);
        }

        return panel;
    }

    /**
     * Will become visible.
     */

    public void pageWillBecomeVisible() {
        // Limits the fetch to the first showing; later showings reuse the loaded rows.
        if (!isCached()) {
            setCached(true);

            // Key here is "TopologyWizard.EDIT_TOPOLOGY".
            TableManager.getInstance().readTableSettings(TopologyDiscoveryWizard.ID + getId(),
                    ConvUtil.toArrayList(COLUMNS), table, true);
            table.setViewText(AxxViewport.WAITTEXT);
            // The fetch runs inside the queued operation; the text is cleared through invokeLater
            // so the Swing change happens on the event dispatch thread, whatever thread runs the
            // operation.
            getApplicationContext().addOp(new AppOperation() {
                public Object execute() {
                    model.fetch();
                    SwingUtilities.invokeLater(new Runnable() {

                        /**
                         * @see java.lang.Runnable#run()
                         */

                        public void run() {
                            table.setViewText(""); //$NON-NLS-1$
                        }

                    });

                    return SUCCESS;
                }
            });
        }
    }

    /**
     * Will become invisible.
     */

    public void pageWillBecomeInvisible() {
        // Stores the layout under the same key used when reading it.
        TableManager.getInstance().storeTableSettings(TopologyDiscoveryWizard.ID + getId(), table, true);
    }

    public String getId() {
        return "EDIT_TOPOLOGY";
    }

    public Icon getIcon() {
        return null;
    }

    public Icon getSmallIcon() {
        return null;
    }

    public String getName() {
        return "Available Links";
    }

    public String getDescription() {
        return "This pages lists all links that was discovered. "
                + "Use the Operation values to set the action that will be performed on the links.";
    }

    /**
     * Replaces the default row conversion: each attribute list becomes one ordered map keyed by
     * attribute name.
     */
    private class EditTableModel extends WorkflowTableModel {
        public EditTableModel(WFEngine mgr, String tableId, Filter filter) {
            super(mgr, tableId, filter);
        }

        public void add(AttributeList list) {
            OrderedMap row = new OrderedMap();

            for (int i = 0; i < list.size(); i++) {
                Attribute attr = list.getAttribute(i);
                String name = attr.getName();
                Object value = attr.getValue();

                // A null filter keeps every attribute; otherwise only names the filter accepts
                // become entries.
                if ((filter == null) || filter.isValid(name)) {
                    // The MOID check comes first, so a MOID value is always wrapped as GUIMOID,
                    // even in the conflict column.
                    if (value instanceof MOID) {
                        row.put(name, GUIMOID.getInstance((MOID) value));
                    } else {
                        if (name.equals(CONFLICT_DESCRIPTION)) {
                            // Conflict text is wrapped as a long message so the message cell set
                            // up in getComponent can show it.
                            row.put(CONFLICT_DESCRIPTION, new AxxMessageCell.LongMessage(value.toString()));
                        } else {
                            row.put(name, value);
                        }
                    }
                }
            }

            // A list whose attributes are all filtered out, or an empty list, adds no row.
            if (!row.isEmpty())
                add(row);

        }

    }

}
