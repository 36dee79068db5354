package no.dravivio.client.gui.wfwizard;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import no.dravivio.common.IStatusFeedback;

/**
 * Shows the progress of a workflow's commit: status texts are appended to a text component,
 * progress goes to a progress bar (either may be null). May be called from any thread.
 */
public class WorkflowStatus implements IStatusFeedback {
    private final JTextComponent text;
    private final JProgressBar progress;
    private volatile boolean ok = true;

    public WorkflowStatus(JTextComponent text, JProgressBar progress) {
        this.text = text;
        this.progress = progress;
    }

    /** False once the commit reported it failed. */
    public boolean isOk() {
        return ok;
    }

    public void setOk(boolean ok) {
        this.ok = ok;
    }

    public void setStatusText(final String s) {
        if (text == null || s == null) {
            return;
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                String old = text.getText();
                text.setText(old == null || old.length() == 0 ? s : old + "\n" + s);
            }
        });
    }

    public void setStatusText(String s, int mode) {
        setStatusText(s);
    }

    public void setStatusProgress(final int value) {
        if (progress == null) {
            return;
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (value < 0) {
                    progress.setIndeterminate(true);
                } else {
                    progress.setIndeterminate(false);
                    progress.setValue(value);
                }
            }
        });
    }

    /** Shows "id: value". */
    public void setStatus(Object id, Object statusValue) {
        setStatusText(id + ": " + statusValue);
    }
}
