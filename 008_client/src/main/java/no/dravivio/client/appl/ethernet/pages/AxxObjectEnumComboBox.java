package no.dravivio.client.appl.ethernet.pages;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import no.dravivio.common.Logger;
import no.dravivio.common.val.AxxMOIDEnum;
import no.dravivio.common.val.AxxMOIDEnumConstraint;
import no.dravivio.common.val.AxxValueConstraint;
import no.dravivio.im.common.wfm.WFEngine;

/**
 * A combo box choosing the value of a workflow attribute that is an object enum (an
 * AxxMOIDEnum or attribute-list enum, e.g. the port of a UNI) among the items of its
 * constraint; choosing writes the value to the workflow.
 */
public class AxxObjectEnumComboBox extends JComboBox {
    private static final long serialVersionUID = 1L;

    private final WFEngine mgr;
    private final String attribute;
    private AxxMOIDEnum value;
    private boolean filling;

    public AxxObjectEnumComboBox(WFEngine mgr, String attribute) {
        this.mgr = mgr;
        this.attribute = attribute;
        addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (!filling) {
                    write();
                }
            }
        });
    }

    /**
     * Reads the attribute and shows the items of its constraint, its value chosen.
     */
    public void fetch() {
        Object v = mgr.get(attribute);
        final AxxMOIDEnum e = v instanceof AxxMOIDEnum ? (AxxMOIDEnum) v : null;
        Runnable show = new Runnable() {
            public void run() {
                value = e;
                filling = true;
                try {
                    removeAllItems();
                    if (e != null) {
                        AxxValueConstraint c = e.getConstraint();
                        AxxMOIDEnum selected = null;
                        if (c instanceof AxxMOIDEnumConstraint) {
                            AxxMOIDEnum[] items = ((AxxMOIDEnumConstraint) c).getAxxValueSet();
                            for (int i = 0; i < items.length; i++) {
                                addItem(items[i]);
                                if (items[i].value() != null && items[i].value().equals(e.value())) {
                                    selected = items[i];
                                }
                            }
                        }
                        if (selected == null) {
                            addItem(e);
                            selected = e;
                        }
                        setSelectedItem(selected);
                    }
                } finally {
                    filling = false;
                }
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            show.run();
        } else {
            SwingUtilities.invokeLater(show);
        }
    }

    /**
     * Writes the item chosen to the attribute.
     */
    private void write() {
        Object item = getSelectedItem();
        if (value == null || !(item instanceof AxxMOIDEnum)) {
            return;
        }
        AxxMOIDEnum e = (AxxMOIDEnum) value.clone();
        e.setValue(((AxxMOIDEnum) item).value());
        try {
            mgr.set(attribute, e);
            value = e;
        } catch (RuntimeException ex) {
            Logger.getLogger().error("Unable to set " + attribute, ex);
            fetch();
        }
    }
}
