package no.dravivio.client.gui.wfwizard;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.Timer;
import javax.swing.text.JTextComponent;

import no.dravivio.client.gui.wfwizard.comps.WorkflowTextfield;
import no.dravivio.common.Logger;
import no.dravivio.im.common.wfm.WFEngine;

/**
 * Writes the text of a field to a workflow attribute when the user stopped typing for a while
 * (the delay), so the workflow follows the text as it is typed.
 */
public class WorkflowTextfieldKeyListener extends KeyAdapter {
    private final WFEngine mgr;
    private final String attribute;
    private final Timer timer;
    private JTextComponent field;

    /**
     * @param delay milliseconds after the last key before the text is written
     */
    public WorkflowTextfieldKeyListener(WFEngine mgr, String attribute, int delay) {
        this.mgr = mgr;
        this.attribute = attribute;
        timer = new Timer(delay, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                write();
            }
        });
        timer.setRepeats(false);
    }

    public void keyReleased(KeyEvent e) {
        if (e.getSource() instanceof JTextComponent) {
            field = (JTextComponent) e.getSource();
            timer.restart();
        }
    }

    private void write() {
        if (field == null) {
            return;
        }
        try {
            if (field instanceof WorkflowTextfield) {
                ((WorkflowTextfield) field).commit();
            } else {
                mgr.set(attribute, field.getText());
            }
        } catch (RuntimeException e) {
            Logger.getLogger().error("Unable to set " + attribute, e);
        }
    }
}
