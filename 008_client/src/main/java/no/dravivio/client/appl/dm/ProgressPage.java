/*
 * Shows the last wizard page of an upgrade run and receives status callbacks through
 * IStatusFeedback. Each one-argument status text replaces the label and moves the 0–100 bar
 * forward by a fixed step that setExecutionSteps sets. setError shows a button that opens the
 * stored exception in a dialog. showFinalMessage ends the run by hiding the bar and leaving only
 * the text.
 */
package no.dravivio.client.appl.dm;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import no.dravivio.client.gui.AxxMultilineLabelUI;
import no.dravivio.client.gui.AxxProgressBar;
import no.dravivio.client.gui.ExceptionDialog;
import no.dravivio.client.gui.wizard.WizardPage;
import no.dravivio.common.IStatusFeedback;

public class ProgressPage extends WizardPage implements IStatusFeedback {
    private static final int MARGIN = 10;

    private JLabel label = new JLabel("In progress");
    private AxxProgressBar progress = new AxxProgressBar(0, 100);
    private JButton btn = new JButton("More information...");

    private Throwable exception;
    private int step;

    public ProgressPage() {
        super("Completing the Upgrade Wizard",
                "This step shows the result of the upgrade operation. Note: Maps must be copied manually from source installation");

        setLayout(new GridBagLayout());
        add(label,
                new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, MARGIN), 0, 0));

        // The bar and the button share grid cell (0,1). The 50-pixel bottom inset here and the
        // 50-pixel top inset on the button keep them apart vertically.
        add(progress,
                new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
                        GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 50, MARGIN), 0, 0));


        add(btn,
                new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE,
                        new Insets(50, 0, 0, MARGIN), 0, 0));

        // Initially hidden, shown when an error is set
        btn.setVisible(false);

        label.setUI(new AxxMultilineLabelUI());
        label.setHorizontalAlignment(SwingConstants.CENTER);
        label.setVerticalAlignment(SwingConstants.CENTER);

        btn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Reads the exception field when the button is clicked, so the dialog shows
                // whatever setError stored last.
                ExceptionDialog.showDialog(ProgressPage.this, "Upgrade",
                        "Unsuccessful operation", exception);
            }
        });
    }

    public void showFinalMessage(String text) {
        progress.setVisible(false);
        label.setText(text);
    }

    public void setError(Throwable t) {
        btn.setVisible(true);
        this.exception = t;
    }

    public void setExecutionSteps(int steps) {
        // Integer division: 8 steps give 12 per call, so after 8 calls the bar stands at 96 rather
        // than 100. More than 100 steps give 0, which is raised to 1 below. Zero steps throws
        // ArithmeticException.
        step = 100 / steps;
        if (step == 0) {
            step = 1; // Don't accept 0 stepping
        }
    }

    public void setStatusText(String status) {
        label.setText(status);
        // Until setExecutionSteps runs, step is 0 and the bar does not move; afterwards each call
        // adds the same amount to the current value.
        progress.setValue(progress.getValue() + step);
        MigrationWizard.log.info(status);
    }

    public void setStatusText(String status, int mode) {
        // The mode argument is ignored, and unlike the one-argument form this neither advances the
        // bar nor logs the text.
        label.setText(status);
    }

    public void setStatusProgress(int value) {
        progress.setValue(value);
    }

    public void setStatus(Object id, Object statusValue) {
        //  Ignore
    }
}
