package no.dravivio.client.appl.mapdesigner.sheets;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import com.loox.jloox.LxComponent;

import no.dravivio.client.gui.PropertyPage;
import no.dravivio.client.gui.map.AxxMap;
import no.dravivio.client.gui.map.MapObject;

/**
 * Base of the property pages of the map designer: fields laid out as label and value rows,
 * any change of a field marking the page modified; and the map and map object of a component.
 */
abstract class SheetPage extends PropertyPage {
    private static final long serialVersionUID = 1L;

    private int rows = 0;
    /** Set while the fields are filled, so filling them marks nothing modified. */
    protected boolean filling = false;

    SheetPage() {
        setLayout(new GridBagLayout());
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    }

    /** Adds a row: the label and the field. */
    protected void addRow(String label, Component field) {
        add(new JLabel(label), new GridBagConstraints(0, rows, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(2, 0, 2, 8), 0, 0));
        add(field, new GridBagConstraints(1, rows, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(2, 0, 2, 0), 0, 0));
        rows++;
        watch(field);
    }

    /** Ends the rows (the space below them stays empty). */
    protected void endRows() {
        add(new JPanel(), new GridBagConstraints(0, rows, 2, 1, 1.0, 1.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        getComponent(getComponentCount() - 1).setVisible(true);
        ((JPanel) getComponent(getComponentCount() - 1)).setOpaque(false);
    }

    /** Marks the page modified when the field changes. */
    protected void watch(Component field) {
        if (field instanceof JTextComponent) {
            ((JTextComponent) field).getDocument().addDocumentListener(new DocumentListener() {
                public void insertUpdate(DocumentEvent e) {
                    changed();
                }

                public void removeUpdate(DocumentEvent e) {
                    changed();
                }

                public void changedUpdate(DocumentEvent e) {
                    changed();
                }
            });
        } else if (field instanceof AbstractButton) {
            ((AbstractButton) field).addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    changed();
                }
            });
        } else if (field instanceof JComboBox) {
            ((JComboBox) field).addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    changed();
                }
            });
        }
    }

    private void changed() {
        if (!filling) {
            setModified(true);
        }
    }

    /** The map of a component (null outside a map). */
    protected static AxxMap mapOf(LxComponent comp) {
        return comp != null && comp.getGraph() instanceof AxxMap ? (AxxMap) comp.getGraph() : null;
    }

    /** The map object of a component, or null. */
    protected static MapObject objectOf(LxComponent comp) {
        AxxMap map = mapOf(comp);
        return map != null ? map.getModel().get(comp) : null;
    }

    /** The text of a field, or null for an empty one. */
    protected static String value(JTextComponent field) {
        String t = field.getText().trim();
        return t.length() == 0 ? null : t;
    }

    protected static String text(Object value) {
        return value == null ? "" : value.toString();
    }

    /** A number field's value, or the default when it is no number. */
    protected static double number(JTextComponent field, double def) {
        try {
            return Double.parseDouble(field.getText().trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
