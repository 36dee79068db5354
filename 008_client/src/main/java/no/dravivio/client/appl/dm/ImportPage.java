/*
 * Wizard page where the user picks the source directory, beginning at a default relative path
 * shown in a read-only field. The browse button opens a chooser limited to directories. An
 * approved choice replaces dir, and getDirectory returns it to the caller. Next is always disabled
 * and Finish always enabled.
 */
package no.dravivio.client.appl.dm;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

import no.dravivio.client.gui.wizard.WizardPage;

public class ImportPage extends WizardPage {
	
	/**
	 * Relative to the working directory; getDirectory returns this value until the user approves
	 * another directory.
	 */
	File dir = new File("../res/migration/export_import");
	JFileChooser fileChooser = new JFileChooser(dir);
	JButton browseButton = new JButton();
	JTextField dirField = new JTextField();
	GridBagLayout gridBagLayout1 = new GridBagLayout();
	
	public ImportPage() {
		super("Select", "Select source folder. \nNOTE: No event logs are imported, only TMN configuration. E.g. discovered network elements.");
		add(getPanel());
		try {
			// If the canonical path cannot be resolved, the field is left blank.
			dirField.setText(dir.getCanonicalPath());
		} catch (IOException e) { }
	}
	
	private JPanel getPanel() {
		JPanel panel = new JPanel();
		browseButton.setText("Select Import Directory");
		browseButton.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent e) {
								browseButton_actionPerformed(e);
							}
						});
		panel.setLayout(gridBagLayout1);
		// A width of -1 leaves the width to the HORIZONTAL fill, and 21 pins the height.
		dirField.setPreferredSize(new Dimension(-1, 21));
		panel.add(dirField,     new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 7, 0, 7), 5, 5));
		panel.add(browseButton,        new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(12, 116, 232, 116), 19, 0));
		// Kept read-only so the shown text only changes together with dir.
		dirField.setEditable(false);
		return panel;
	}

	public File getDirectory() {
		return dir;
	}
	
	public boolean isNextEnabled() {
		return false;
	}

	public boolean isFinishEnabled() {
		return true;
	}

	void browseButton_actionPerformed(ActionEvent e) {
		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		// Only an approved selection changes dir; any other result keeps the previous directory.
		int returnValue = fileChooser.showOpenDialog(this);
		if (returnValue == JFileChooser.APPROVE_OPTION) {
			dir = fileChooser.getSelectedFile();
			dirField.setText(dir.getAbsolutePath());
		}
	}
}
