/*
 * Final wizard page that reports progress and the outcome of an SDH structuring operation, and
 * serves as its status feedback target. A centred multi-line label shows the status text, and a
 * bar shows progress from 0 to 100. A hidden button becomes visible once setError stores an
 * exception and opens a dialog with it when clicked. showFinalMessage hides the bar and leaves
 * only the message.
 */
package no.dravivio.client.appl.sdhstructuring;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;

import no.dravivio.client.gui.AxxMultilineLabelUI;
import no.dravivio.client.gui.AxxProgressBar;
import no.dravivio.client.gui.ExceptionDialog;
import no.dravivio.client.gui.wizard.WizardPage;
import no.dravivio.common.IStatusFeedback;

public class SDHProgressPage extends WizardPage implements IStatusFeedback
{
	private static final int MARGIN = 10;

	private JLabel label = new JLabel("In progress");
	private AxxProgressBar progress = new AxxProgressBar(0, 100);
	private JButton btn = new JButton("More information...");
	private Throwable exception;

    public SDHProgressPage()
	{
		super("Completing the SDH Structuring Wizard", "This step shows the result of the structuring operation.");
		setLayout(new GridBagLayout());
		add(label,     new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,       new Insets(0, 0, 0,  MARGIN), 0, 0));
		// The bar and the button share grid cell (0,1). The opposite 50-pixel bottom and top
		// insets push the bar up and the button down, so both fit in the one cell.
		add(progress,  new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 50, MARGIN), 0, 0));
		add(btn,       new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,       new Insets(50, 0, 0, MARGIN), 0, 0));

		btn.setVisible(false);
		label.setUI(new AxxMultilineLabelUI());
		label.setHorizontalAlignment(JLabel.CENTER);
		label.setVerticalAlignment(JLabel.CENTER);

		btn.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Shows the exception that setError last stored. The button only becomes visible
				// in that method.
				ExceptionDialog.showDialog(SDHProgressPage.this, "SDH Structuring Wizard", "Unsuccessful operation", exception);
			}
		});
    }

	public void showFinalMessage(String text)
	{
		progress.setVisible(false);
		label.setText(text);
	}

	public void setError(Throwable t)
	{
		btn.setVisible(true);
		exception = t;
	}

	public void setStatusText(String status)
	{
		label.setText(status);
	}

	/**
	 * The mode argument is ignored, so this behaves exactly like the one-argument form.
	 */
	public void setStatusText(String status, int mode)
	{
		label.setText(status);
	}

	public void setStatusProgress(int value)
	{
		progress.setValue(value);
	}

	/**
	 * Keyed status updates are accepted and discarded.
	 */
	public void setStatus(Object id, Object statusValue)
	{
	}
}
