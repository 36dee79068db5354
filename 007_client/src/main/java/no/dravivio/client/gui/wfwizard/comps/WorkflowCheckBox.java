package no.dravivio.client.gui.wfwizard.comps;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

import no.dravivio.common.Logger;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxEnumConstraint;
import no.dravivio.im.common.wfm.WFEngine;

/**
 * A check box showing a workflow attribute that is on or off: a Boolean, or an AxxEnum whose
 * value 1 is on (an "Enabled" enum's enabled, a 0/1 enum's 1) and any other value off; off is set
 * as 0, or as 2 (disabled) when the enum's values have no 0. Clicking writes the new state, of the
 * type given, or a Boolean where the attribute holds one.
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
            setSelected(((AxxEnum) value).value() == 1);
        } else {
            setSelected(false);
        }
    }

    /** The value of off: 0, or 2 when the enum's values have no 0. */
    private static int offValue(AxxEnum e) {
        if (!(e.getConstraint() instanceof AxxEnumConstraint)) {
            return 0;
        }
        AxxEnum[] values = ((AxxEnumConstraint) e.getConstraint()).getAxxValueSet();
        for (int i = 0; i < values.length; i++) {
            if (values[i].value() == 0) {
                return 0;
            }
        }
        return 2;
    }

    /** Writes the state of the box to the attribute. */
    public void handleAction() {
        Object v;
        if (type == AxxEnum.class && !(value instanceof Boolean)) {
            AxxEnum e = value instanceof AxxEnum ? (AxxEnum) ((AxxEnum) value).clone() : new AxxEnum();
            e.setValue(isSelected() ? 1 : offValue(e));
            v = e;
        } else {
            v = Boolean.valueOf(isSelected());
        }
        try {
            WorkflowValues.set(mgr, context, attribute, v);
            value = v;
        } catch (RuntimeException e) {
            Logger.getLogger().error("Unable to set " + attribute, e);
            setSelected(!isSelected());
        }
    }
}
