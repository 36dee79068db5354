package no.dravivio.client.gui.wfwizard.comps;

import javax.swing.JLabel;

import no.dravivio.im.common.wfm.WFEngine;

/**
 * A label showing a workflow attribute ({@link #fetch()}).
 */
public class WorkflowLabel extends JLabel {
    private static final long serialVersionUID = 1L;

    private final WFEngine mgr;
    private final String attribute;
    private Object context;

    public WorkflowLabel(WFEngine mgr, String attribute) {
        this.mgr = mgr;
        this.attribute = attribute;
    }

    public void setContext(String context) {
        this.context = context;
    }

    /** Shows the attribute's value. */
    public void fetch() {
        setText(WorkflowValues.text(WorkflowValues.get(mgr, context, attribute)));
    }
}
