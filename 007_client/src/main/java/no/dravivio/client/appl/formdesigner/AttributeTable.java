/*
 * Shows the properties of one form element as a name/value table and writes each edited value back
 * to that element's form node. setElement refills the rows, putting layout values with defaults
 * first and then the node's own available properties. The inner Model pushes each edit into the
 * node, which it finds through the form document. Constraints are keyed by the two column names,
 * Name and Value.
 */
package no.dravivio.client.appl.formdesigner;

import java.util.HashMap;
import java.util.Map;

import javax.swing.text.PlainDocument;

import no.dravivio.client.gui.forms.AxxFormNode;
import no.dravivio.client.gui.forms.IFormElement;
import no.dravivio.client.gui.table.AxxAttributeTableModel;
import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.table.AxxTableStringCell;
import no.dravivio.client.gui.table.PropertyConstraint;

public class AttributeTable extends AxxTable {
    private AxxFormDesignerDocument form;
    private AxxAttributeTableModel model;
    private IFormElement element;

    private class Model extends AxxAttributeTableModel {
        /**
         * Stores the edit in the table, then looks up the current element's node and sets the
         * property named in column 0 of the same row, so a row's name must be the node's property
         * name.
         */
        public void setValueAt(Object value, int row, int column) {
            super.setValueAt(value, row, column);
            AxxFormNode node = form.getNode(element);
            String name = (String) getValueAt(row, 0);
            node.setProperty(name, value);
        }

    }

    public AttributeTable(AxxFormDesignerDocument form) {
        super(1);
        this.form = form;
        setModel(model = new Model());

        Map c = new HashMap();
        c.put("Name", new PropertyConstraint(null, null, false, false, false, false));
        c.put("Value", new PropertyConstraint(new String(), String.class.getName(), true, false, false, true));
        setConstraints(c);

        // String values are edited with a plain text editor.
        AxxTableStringCell editor = new AxxTableStringCell();
        editor.setDocument(new PlainDocument());
        addEditor(String.class, editor);
    }

    /**
     * Any open edit is canceled before the rows are removed, so no editor stays on a row that is
     * about to vanish. A null element leaves the table empty, and the root node gets no layout
     * rows.
     */
    public void setElement(IFormElement element) {
        AxxFormNode node = form.getNode(element);
        this.element = element;
        editingCanceled(null); // Make sure editing has been canceled.

        model.removeAll();

        if (element != null) {
            if (node != form.getModel().getRoot()) {
                // A missing property falls back to its default: for example, a node with no x
                // shows 0 and a node with no insets shows 0,0,10,10.
                model.add("x", getValue(node, "x", "0"));
                model.add("y", getValue(node, "y", "0"));
                model.add("width", getValue(node, "width", "1"));
                model.add("height", getValue(node, "height", "1"));
                model.add("insets", getValue(node, "insets", "0,0,10,10"));
                model.add("weight", getValue(node, "weight", "1.0,0.0"));
            }

            if (element != null) {
                // The node's available properties are appended after the layout rows, and a
                // property with no value is shown as an empty string.
                String[] list = node.getAvailableProperties();
                if (list != null) {
                    for (int i = 0; i < list.length; i++) {
                        Object value = form.getNode(element).getProperty(list[i]);
                        if (value == null)
                            value = "";
                        model.add(list[i], value);
                    }
                }
            }
        }
    }

    /**
     * Returns the node's stored string for the name, or def when the property is absent or no
     * element is set.
     */
    private String getValue(AxxFormNode node, String name, String def) {
        if (element != null) {
            String v = (String) node.getProperty(name);
            if (v != null)
                return v;
        }
        return def;
    }
}
