/*
 * Wizard page for installing the MySQL JDBC driver when its class cannot be loaded.
 * isDriverInstalled checks for the driver class by name. The browse button lets the user pick a
 * jar, copies it to a fixed path under lib/ext, and asks the migration manager to register it from
 * there. Next stays disabled until both steps succeed, and a label reports either success or the
 * error message. Registration uses the manager given to the second constructor.
 */
package no.dravivio.client.appl.dm;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

import no.dravivio.bs.dm.MigrationManager;
import no.dravivio.client.gui.wizard.WizardPage;
import no.dravivio.common.FileUtil;

public class MySqlDriverPage extends WizardPage {
	
	/**
	 * Every chosen jar is copied to this one path, which is also the file passed to registration.
	 */
	private static final String DRIVER_FILE = "../lib/ext/mysql-connector.jar";
	
	/**
	 * Set true only after a successful install; isNextEnabled reports it.
	 */
	boolean nextEnabled = false;
	JFileChooser fileChooser = new JFileChooser(new File("../lib/drivers"));
	JButton browseButton = new JButton();
	JTextField pathField = new JTextField();
	JLabel jLabel1 = new JLabel();
	JLabel feedbackLabel = new JLabel();
	GridBagLayout gridBagLayout1 = new GridBagLayout();
	MigrationManager manager = null;
	
	public MySqlDriverPage() {
		super("Add MySQL JDBC Driver", "A driver could not be detected.\nDownload it from 'www.mysql.com' and specify the path to the driver(.jar file).");
		fileChooser.setFileFilter(
			new FileFilter() {
				// Lists jar files and directories so the user can move through folders; a null
				// file is rejected.
				public boolean accept(File f) {
					if (f != null) {
						return f.getName().endsWith(".jar") || f.isDirectory();
					}
					return false;
				}
				public String getDescription() {
					return "JAR file (*.jar)";
				}
			}
		);
		JPanel panel = getPanel();
		add(panel);
	}
	
	public MySqlDriverPage(MigrationManager manager) {
		// Runs the default constructor first, so the chooser filter and components exist before
		// the manager is stored.
		this();
		this.manager = manager;
	}
	
	public static boolean isDriverInstalled() {
		boolean res = false;
		try {
			// Loading the class by name is the whole check; an exception from the lookup means the
			// driver is reported as absent.
			Class.forName("com.mysql.jdbc.Driver");
			res = true;
		} catch (Exception e) {}
		return res;
	}
	
	void browseButton_actionPerformed(ActionEvent e) {
		int returnValue = fileChooser.showOpenDialog(this);
		if (returnValue == JFileChooser.APPROVE_OPTION) {
			File inputFile = fileChooser.getSelectedFile();
			pathField.setText(inputFile.getAbsolutePath());
			// Copy the driver into the lib/ext directory and register it
			try {
				// The copy happens first and the copied file is registered, so the driver is
				// loaded from the installed path rather than from the path the user picked.
				FileUtil.copyFile(inputFile, new File(DRIVER_FILE));
				manager.registerDriver(new File(DRIVER_FILE), "com.mysql.jdbc.Driver");
				feedbackLabel.setText("Installed successfully");
				// Next is only enabled here; any exception from the copy or registration leaves it
				// unchanged and shows the exception message instead.
				nextEnabled = true;
				getNextButton().setEnabled(nextEnabled);
			} catch (Exception ex) {
				ex.printStackTrace();
				feedbackLabel.setText(ex.getMessage());
			}
		}
	}
	
	public boolean isNextEnabled() {
		return nextEnabled;
	}
	
	private JPanel getPanel() {
		JPanel panel = new JPanel();
		browseButton.setPreferredSize(new Dimension(85, 25));
		browseButton.setText("Browse...");
		browseButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					browseButton_actionPerformed(e);
				}
			});
		this.setLayout(gridBagLayout1);
		jLabel1.setText("Select MySQL driver location");
		// Starts with blank text rather than an empty string, before any install result is shown.
		feedbackLabel.setText("  ");
		this.add(browseButton, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
		GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 258, 0, 4), 37, 2));
		this.add(pathField, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
		GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 4, 0, 4), 372, 7));
		this.add(jLabel1, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
		GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 4, 0, 4), 220, 9));
		this.add(feedbackLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
		GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 4, 1, 4), 372, 6));
		return panel;
	}
}
