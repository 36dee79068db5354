package no.dravivio.client.gui.wfwizard.comps;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import no.dravivio.client.gui.AxxTextArea;
import no.dravivio.common.Logger;
import no.dravivio.im.common.wfm.WFEngine;

/**
 * A text area showing a workflow attribute ({@link #fetch()}); when editable, the text is
 * written back when the area loses the focus.
 */
public class WorkflowTextArea extends AxxTextArea {
    private static final long serialVersionUID = 1L;

    private final WFEngine mgr;
    private final Class type;
    private final String attribute;
    private Object value;

    public WorkflowTextArea(WFEngine mgr, Class type, String attribute) {
        this.mgr = mgr;
        this.type = type;
        this.attribute = attribute;
        addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                if (isEditable() && !WorkflowValues.text(value).equals(getText())) {
                    try {
                        Object parsed = WorkflowValues.parse(WorkflowTextArea.this.type, getText(), value);
                        WorkflowValues.set(WorkflowTextArea.this.mgr, null, WorkflowTextArea.this.attribute, parsed);
                        value = parsed;
                    } catch (RuntimeException ex) {
                        Logger.getLogger().error("Unable to set " + WorkflowTextArea.this.attribute, ex);
                    }
                }
            }
        });
    }

    /** Shows the attribute's value. */
    public void fetch() {
        value = WorkflowValues.get(mgr, null, attribute);
        setText(WorkflowValues.text(value));
    }
}
