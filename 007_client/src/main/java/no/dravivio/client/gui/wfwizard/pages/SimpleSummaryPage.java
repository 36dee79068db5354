package no.dravivio.client.gui.wfwizard.pages;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import no.dravivio.client.gui.wfwizard.WorkflowPage;
import no.dravivio.client.gui.wfwizard.WorkflowStatus;
import no.dravivio.client.gui.wfwizard.WorkflowWizardModel;

/**
 * The last page of a workflow wizard: the changes the workflow will make (its modification
 * summary), and while it commits, the progress and the status messages.
 */
public class SimpleSummaryPage extends WorkflowPage {
    /** The changes, as HTML. */
    protected JEditorPane summary;
    /** The status messages of the commit. */
    protected JTextArea textArea;
    /** The progress of the commit. */
    protected JProgressBar progressBar;
    /** The status of the commit, made by {@link #getStatus()}. */
    protected WorkflowStatus status;
    private JPanel progressPanel;

    public String getId() {
        return WorkflowWizardModel.SUMMARY;
    }

    public String getName() {
        return "Summary";
    }

    public String getDescription() {
        return "Please verify the changes listed below. Press Finish to perform them.";
    }

    public Component getComponent() {
        if (panel == null) {
            super.getComponent();
            summary = new JEditorPane("text/html", "");
            summary.setEditable(false);
            textArea = new JTextArea(4, 40);
            textArea.setEditable(false);
            progressBar = new JProgressBar(0, 100);
            progressPanel = new JPanel(new BorderLayout(0, 5));
            progressPanel.setOpaque(false);
            progressPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
            progressPanel.add(progressBar, BorderLayout.NORTH);
            progressPanel.add(new JScrollPane(textArea), BorderLayout.CENTER);
            progressPanel.setVisible(false);
            addCenter(new JScrollPane(summary));
            panel.add(progressPanel, BorderLayout.SOUTH);
        }
        return panel;
    }

    /** Shows the changes of the workflow. */
    public void pageWillBecomeVisible() {
        getComponent();
        String text;
        try {
            text = mgr.getModificationSummary();
        } catch (RuntimeException e) {
            text = "Unable to read the changes: " + e.getMessage();
        }
        summary.setText(text != null ? text : "");
        summary.setCaretPosition(0);
    }

    /** Shows the progress bar and the status messages. */
    protected void showProgressComponent() {
        getComponent();
        progressPanel.setVisible(true);
        panel.revalidate();
    }

    /** The status the commit reports to (the progress being shown). */
    public WorkflowStatus getStatus() {
        getComponent();
        if (status == null) {
            status = new WorkflowStatus(textArea, progressBar);
        }
        showProgressComponent();
        return status;
    }
}
