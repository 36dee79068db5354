package no.dravivio.client.gui.wfwizard.comps;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import no.dravivio.client.gui.AxxEnumComboBoxModel;
import no.dravivio.common.Logger;
import no.dravivio.common.OpThread;
import no.dravivio.common.Operation;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.wfm.WFEngine;

/**
 * A combo box choosing the value of an AxxEnum workflow attribute among the values of its
 * constraint (an AxxEnumComboBoxModel, whose getEnum is the value chosen); choosing writes the
 * new value. Given a thread, the attribute is read and written on it.
 */
public class WorkflowComboBox extends JComboBox {
    private static final long serialVersionUID = 1L;

    private WFEngine mgr;
    private final String attribute;
    private final OpThread thread;
    private Object context;
    private AxxEnum value;
    private boolean filling = false;

    public WorkflowComboBox(WFEngine mgr, String attribute) {
        this(mgr, attribute, null);
    }

    public WorkflowComboBox(WFEngine mgr, String attribute, OpThread thread) {
        super(new AxxEnumComboBoxModel());
        this.mgr = mgr;
        this.attribute = attribute;
        this.thread = thread;
        addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (!filling) {
                    handleAction();
                }
            }
        });
    }

    /** The engine of the workflow. */
    public WFEngine getEngine() {
        return mgr;
    }

    /** The attribute shown. */
    public String getAttribute() {
        return attribute;
    }

    public void setContext(String context) {
        this.context = context;
    }

    /** True when there is nothing to choose. */
    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    /** Reads the attribute and shows its value among the values of its constraint. */
    public void fetch() {
        Object v = WorkflowValues.get(mgr, context, attribute);
        final AxxEnum e = v instanceof AxxEnum ? (AxxEnum) v : null;
        Runnable show = new Runnable() {
            public void run() {
                value = e;
                filling = true;
                ((AxxEnumComboBoxModel) getModel()).setEnum(e);
                filling = false;
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            show.run();
        } else {
            SwingUtilities.invokeLater(show);
        }
    }

    /** Writes the value chosen to the attribute (on the thread, if one was given). */
    protected void handleAction() {
        if (value == null || getSelectedItem() == null) {
            return;
        }
        final AxxEnum e = (AxxEnum) value.clone();
        e.setValue(getSelectedItem().toString());
        Operation write = new Operation() {
            public Object execute() {
                try {
                    WorkflowValues.set(mgr, context, attribute, e);
                    value = e;
                } catch (RuntimeException ex) {
                    Logger.getLogger().error("Unable to set " + attribute, ex);
                    fetch();
                }
                return null;
            }
        };
        if (thread != null) {
            thread.addOp(write);
        } else {
            write.execute();
        }
    }
}
