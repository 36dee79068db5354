package no.dravivio.client.gui.wfwizard.comps;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

import no.dravivio.common.Logger;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.wfm.WFEngine;

/**
 * A check box showing a workflow attribute that is on or off: a Boolean, or an AxxEnum whose
 * value 0 is off (any other value on; set on as 1). Clicking writes the new state.
 */
public class WorkflowCheckBox extends JCheckBox {
    private static final long serialVersionUID = 1L;

    private final WFEngine mgr;
    private final Class type;
    private final String attribute;
    private Object context;
    private Object value;

    public WorkflowCheckBox(WFEngine mgr, Class type, String attribute) {
        this(mgr, type, attribute, null);
    }

    public WorkflowCheckBox(WFEngine mgr, Class type, String attribute, String label) {
        super(label);
        this.mgr = mgr;
        this.type = type;
        this.attribute = attribute;
        addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                handleAction();
            }
        });
    }

    public void setContext(String context) {
        this.context = context;
    }

    /** Shows the attribute's state. */
    public void fetch() {
        value = WorkflowValues.get(mgr, context, attribute);
        if (value instanceof Boolean) {
            setSelected(((Boolean) value).booleanValue());
        } else if (value instanceof AxxEnum) {
            setSelected(((AxxEnum) value).value() != 0);
        } else {
            setSelected(false);
        }
    }

    /** Writes the state of the box to the attribute. */
    public void handleAction() {
        Object v;
        if (type == AxxEnum.class) {
            AxxEnum e = value instanceof AxxEnum ? (AxxEnum) ((AxxEnum) value).clone() : new AxxEnum();
            e.setValue(isSelected() ? 1 : 0);
            v = e;
        } else {
            v = Boolean.valueOf(isSelected());
        }
        try {
            WorkflowValues.set(mgr, context, attribute, v);
            value = v;
        } catch (RuntimeException e) {
            Logger.getLogger().error("Unable to set " + attribute, e);
        }
    }
}
