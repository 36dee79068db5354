/*
 * Workflow page that shows status text and a progress bar while structuring runs, then a final
 * message. As an IStatusFeedback it routes status text and progress values to the label and the
 * bar. A Throwable given to setError is shown in an exception dialog when the user clicks the
 * button, which stays hidden until setError reveals it.
 */
package no.dravivio.client.appl.newsdhstructuring.OldUnused;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import no.dravivio.client.gui.AxxMultilineLabelUI;
import no.dravivio.client.gui.AxxProgressBar;
import no.dravivio.client.gui.ExceptionDialog;
import no.dravivio.client.gui.wfwizard.WorkflowPage;
import no.dravivio.common.IStatusFeedback;

/**
 * Shows the progress and the result of the structuring operation.
 */
public class SDHProgressPage extends WorkflowPage implements IStatusFeedback {
	private static final int MARGIN = 10;
	private JLabel label = new JLabel("In progress");
	/**
	 * Progress values run from 0 to 100.
	 */
	private AxxProgressBar progress = new AxxProgressBar(0, 100);
	private JButton btn = new JButton("More information...");
	private Throwable exception;

	@Override
	public Component getComponent() {
		JPanel center = new JPanel(new GridBagLayout());
		center.add(label, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, MARGIN), 0, 0));
		// The bar and the button share grid row 1. The 50-pixel bottom inset on the bar and the
		// 50-pixel top inset on the button keep them apart.
		center.add(progress, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 50, MARGIN), 0, 0));
		center.add(btn, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(50, 0, 0, MARGIN), 0, 0));
		addCenter(center);
		// Hidden until setError makes it visible.
		btn.setVisible(false);
		label.setUI(new AxxMultilineLabelUI());
		label.setHorizontalAlignment(JLabel.CENTER);
		label.setVerticalAlignment(JLabel.CENTER);
		btn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Reads exception at click time, so the dialog shows the Throwable from the latest
				// setError call.
				ExceptionDialog.showDialog(panel, "SDH Structuring Wizard", "Unsuccessful operation", exception);
			}
		});
		// Returns the inherited panel, which addCenter has just filled.
		return panel;
	}

	/**
	 * Show the message as final message.
	 */
	public void showFinalMessage(String text) {
		progress.setVisible(false);
		label.setText(text);
	}

	/**
	 * Remember the error and show the button giving more information.
	 */
	public void setError(Throwable t) {
		btn.setVisible(true);
		exception = t;
	}

	public void setStatusText(String status) {
		label.setText(status);
	}

	/**
	 * The mode argument is ignored, and the text is set the same way as in the one-argument form.
	 */
	public void setStatusText(String status, int mode) {
		label.setText(status);
	}

	public void setStatusProgress(int value) {
		progress.setValue(value);
	}

	/**
	 * Per-id status is not shown on this page.
	 */
	public void setStatus(Object id, Object statusValue) {
	}

	public String getId() {
		return null;
	}

	public Icon getIcon() {
		return null;
	}

	public Icon getSmallIcon() {
		return null;
	}

	public String getName() {
		return "Completing the SDH Structuring Wizard";
	}

	public String getDescription() {
		return "This step shows the result of the structuring operation.";
	}
}
