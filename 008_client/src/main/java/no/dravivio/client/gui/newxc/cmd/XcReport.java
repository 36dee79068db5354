package no.dravivio.client.gui.newxc.cmd;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.util.GUIMOID;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.xc.XCFabricMBean;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;

/**
 * A read-only report of the cross-connect client: the rows of fabric queries shown as a table in
 * a dialog, one column per attribute name found.
 */
class XcReport {

    private XcReport() {
    }

    /**
     * Reads the rows of the given query types of a fabric.
     *
     * @return the rows (attribute lists), in the order read
     */
    static List read(XCFabricMBean fabric, int[] types) {
        List rows = new ArrayList();
        for (int t = 0; t < types.length; t++) {
            AxxIterator iter = fabric.query(types[t], null, null);
            try {
                while (iter.hasNext()) {
                    Object[] data = iter.next_n(iter.getPreferredBatchSize());
                    for (int i = 0; i < data.length; i++) {
                        if (data[i] instanceof AttributeList) {
                            rows.add(data[i]);
                        }
                    }
                }
            } finally {
                iter.close();
            }
        }
        return rows;
    }

    /**
     * Builds the table of the rows: the columns are the attribute names in the order first met.
     */
    static DefaultTableModel toTableModel(List rows) {
        List columns = new ArrayList();
        for (Iterator i = rows.iterator(); i.hasNext();) {
            for (Iterator j = ((AttributeList) i.next()).iterator(); j.hasNext();) {
                String name = ((Attribute) j.next()).getName();
                if (!columns.contains(name)) {
                    columns.add(name);
                }
            }
        }
        DefaultTableModel model = new DefaultTableModel(columns.toArray(), 0) {
            private static final long serialVersionUID = 1L;

            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        for (Iterator i = rows.iterator(); i.hasNext();) {
            AttributeList list = (AttributeList) i.next();
            Object[] row = new Object[columns.size()];
            for (int c = 0; c < row.length; c++) {
                row[c] = toText(list.getValue((String) columns.get(c)));
            }
            model.addRow(row);
        }
        return model;
    }

    private static String toText(Object value) {
        if (value == null) {
            return "";
        } else if (value instanceof MOID) {
            return GUIMOID.getInstance((MOID) value).getLabel();
        } else if (value instanceof AxxEnum) {
            return ((AxxEnum) value).getLabel();
        }
        return value.toString();
    }

    /**
     * Shows the table of the rows in a dialog (on the event thread).
     */
    static void show(final ApplicationContext appContext, final String title, List rows) {
        final DefaultTableModel model = toTableModel(rows);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JTable table = new JTable(model);
                JScrollPane pane = new JScrollPane(table);
                pane.setPreferredSize(new Dimension(600, 300));
                JOptionPane.showMessageDialog(appContext.getDialogParent(), pane, title,
                        JOptionPane.PLAIN_MESSAGE);
            }
        });
    }
}
