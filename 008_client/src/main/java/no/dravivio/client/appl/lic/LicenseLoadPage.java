/*
 * A wizard page where the user picks a .lic file, sees the licenses it describes, and is then
 * allowed to finish. loadLicense runs the file through LMTool.describeLicenseFile and keeps it
 * only if that succeeds. The wizard reads the kept file through licenseFile() when it installs the
 * license on finish.
 */
package no.dravivio.client.appl.lic;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;

import no.dravivio.client.gui.wizard.WizardPage;
import no.dravivio.common.lm.LMTool;
import no.dravivio.common.lm.LicenseInfo;
import no.dravivio.common.lm.LicenseInfoList;
import no.dravivio.common.lm.LicenseManagementException;

public class LicenseLoadPage extends WizardPage {
	/**
	 * Becomes true only after a file is described without error, and is never reset.
	 */
	private boolean finished = false;
	/**
	 * Stays null until a file is described successfully; LicenseWizard.finish skips installing
	 * while it is null.
	 */
	private File licenseFile = null;
	private JButton loadButton = new JButton("Select license file");
	private JLabel fileLabel = new JLabel();
	private LicensePanel loadedLicense = new LicensePanel();
	/**
	 * Created on first use and then reused, so each later dialog opens in the directory that was
	 * last visited.
	 */
	private JFileChooser fileChooser;

	public LicenseLoadPage() {
		super("Select license file", "Select a license file and press Finish to activate it.\n");
		setLayout(new BorderLayout());
		
		JPanel panel = new JPanel();
		panel.setLayout(new FlowLayout(FlowLayout.LEFT));
		panel.add(loadButton);
		loadButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                loadLicense();
            }
        });
		
		JLabel label = new JLabel("File:");
		Font font = label.getFont().deriveFont(Font.BOLD);
		label.setFont(font);
		panel.add(label);
		panel.add(fileLabel);
		
		add(panel, BorderLayout.NORTH);
		add(loadedLicense, BorderLayout.CENTER);
	}

	public File licenseFile() {
		return licenseFile;
	}
	
	protected void loadLicense() {
		// The first dialog starts in the parent of the working directory.
		if (fileChooser == null) 
            fileChooser = new JFileChooser(new File(".."));        
        
		// Directories pass the filter so the user can still move through folders; anything else
		// must end in .lic.
		fileChooser.setFileFilter(new FileFilter() {
			@Override
			public boolean accept(File f) {
				if (f != null) 
					return f.getName().endsWith(".lic") || f.isDirectory();
				
				return false;                
			}

			@Override
			public String getDescription() {
				return "License file (*.lic)";
            }
        });
        
        int returnValue = fileChooser.showOpenDialog(this);
        if (returnValue == JFileChooser.APPROVE_OPTION) {
			File file = fileChooser.getSelectedFile();
			try {
				// A bad file throws LicenseManagementException, which leaves the previous file,
				// label, shown licenses and Finish state unchanged.
				LicenseInfoList infoList = LMTool.describeLicenseFile(file.getAbsolutePath());
				fileLabel.setText(file.getName());
				
				// Cleared first so that only the licenses of this file are listed.
				loadedLicense.clear();
				Iterator it = infoList.iterator();
				while (it.hasNext()) {
					LicenseInfo info = (LicenseInfo) it.next();
					loadedLicense.showLicense(info);
				}
				
				licenseFile = file;
				// Finish is enabled directly here; isFinishEnabled reports the same state through
				// the finished flag.
				getFinishButton().setEnabled(true);
				finished = true;
				
			} catch (LicenseManagementException e) {				
				JOptionPane.showMessageDialog(this, e.getMessage(), "Load license", JOptionPane.ERROR_MESSAGE);
			}
        }
	}

	public boolean isFinishEnabled() {
		return finished;
	}

}
