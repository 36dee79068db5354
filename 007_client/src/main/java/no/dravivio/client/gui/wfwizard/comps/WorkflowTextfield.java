package no.dravivio.client.gui.wfwizard.comps;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import no.dravivio.client.gui.AxxTextField;
import no.dravivio.client.gui.text.UnitMaskDocument;
import no.dravivio.common.Logger;
import no.dravivio.im.common.wfm.WFEngine;

/**
 * A text field showing a workflow attribute ({@link #fetch()}) and writing the text back, as a
 * value of the attribute's type, when Enter is pressed or the field loses the focus. Text that
 * is no value of the type is not written and shown in red until corrected.
 */
public class WorkflowTextfield extends AxxTextField {
    private static final long serialVersionUID = 1L;

    private final WFEngine mgr;
    private final Class type;
    private final String attribute;
    private Object context;
    private Object value;

    public WorkflowTextfield(WFEngine mgr, Class type, String attribute) {
        this.mgr = mgr;
        this.type = type;
        this.attribute = attribute;
        addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                commit();
            }
        });
        addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                commit();
            }
        });
    }

    /**
     * @param columns width of the field in characters
     */
    public WorkflowTextfield(WFEngine mgr, Class type, String attribute, int columns) {
        this(mgr, type, attribute);
        setColumns(columns);
    }

    public String getAttribute() {
        return attribute;
    }

    public void setContext(String context) {
        this.context = context;
    }

    /** Shows the attribute's value. */
    public void fetch() {
        value = WorkflowValues.get(mgr, context, attribute);
        setText(WorkflowValues.text(value));
        setForeground(java.awt.Color.black);
    }

    /** The text as a value of the attribute's type (see WorkflowValues). */
    public Object getValue() {
        return WorkflowValues.parse(type, number(), value);
    }

    /** The text, without the unit that a UnitMaskDocument shows after the number. */
    private String number() {
        return getDocument() instanceof UnitMaskDocument ? ((UnitMaskDocument) getDocument()).getText(false) : getText();
    }

    /** Writes the text to the attribute when it changed. */
    public void commit() {
        if (WorkflowValues.text(value).equals(number()) || !isEditable()) {
            return;
        }
        try {
            Object v = getValue();
            WorkflowValues.set(mgr, context, attribute, v);
            value = v;
            setForeground(java.awt.Color.black);
        } catch (IllegalArgumentException e) {
            setForeground(java.awt.Color.red);
        } catch (RuntimeException e) {
            Logger.getLogger().error("Unable to set " + attribute, e);
        }
    }
}
