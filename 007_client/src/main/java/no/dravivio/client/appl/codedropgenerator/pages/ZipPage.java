package no.dravivio.client.appl.codedropgenerator.pages;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import no.dravivio.client.gui.AxxBrowseTextfield;
import no.dravivio.client.gui.AxxSpace;
import no.dravivio.client.gui.wizard.WizardPage;

/**
 * Input panel to specify file name for the zip file which is to be generated
 * for the codedrop. It will initially contain the generated suggestion and
 * user is allowed to override this.  The file name should contain the complete
 * path +  file name as well the ".zip" extension.  Attribute
 * {@link #ATTR_ZIPFILE} is set to hold the specified name.
 * Although this is the last step, the Finish button is enabled when a path
 * is specified.
 */
public class ZipPage extends WizardPage {
	/** file name of the zip file to be generated */
    public static final String ATTR_ZIPFILE = "zipFile";
    
	private AxxBrowseTextfield zip;
	/**
	 * The suggested name is filled in only on the first visit, so a name the user edited survives
	 * moving back and forth in the wizard.
	 */
	private boolean first = true;

	/**
	 * Constructor.
	 */
	public ZipPage() {
		super("Generate ZIP File",
			  "Enter the name of zip file and press " + 
			  "Finish to generate it.");
		setLayout(new GridBagLayout());
		
		JLabel zipLabel = new JLabel("Zip Filename");
		zip = new AxxBrowseTextfield();

		// Add components
		add(zipLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			new Insets(20, 0, 0, 0), 0, 0));
		add(zip, new GridBagConstraints(0, 1, 2, 1, 1, 0,
			GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0), 0, 0));
		add(new AxxSpace(), new GridBagConstraints(0, 10, 1, 1, 1, 1,
			GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
			new Insets(0, 0, 0, 0), 0, 0));

		// Add listener
		zip.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateGUI();
			}
		});
		// keyTyped is delivered before the text field inserts the character. This is why updateGUI
		// defers reading the text.
		zip.getTextField().addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent e) {
				updateGUI();
			}
		});
	}
	
	/**
	 * Enables the Finish button only when a file name is specified.
	 * Also sets the entered file name in the environment object.
	 */
	private void updateGUI() {
		// Deferring to a later event-thread turn lets the typed key reach the field first, so the
		// text read here includes it.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Only an empty string disables Finish. A name of only spaces still enables it.
				getFinishButton().setEnabled(!zip.getText().equals(""));
		        setEnv(ATTR_ZIPFILE, zip.getText());
			}
		});
	}
	
	/**
	 * Initializes the input box with a generated file name and enables
	 * Finish button.
	 */
	protected void pageWillBecomeVisible(int step) {
		if (first) {
			String to = (String) getEnv("to");
			// Builds the suggested name from the "to" criterion. For example, "R5" gives
			// "Codedrop_R5.zip".
			zip.setText("Codedrop_" + to + ".zip");
	        // Setting the text in code fires no key event, so the environment is updated directly.
	        setEnv(ATTR_ZIPFILE, zip.getText());
			// The suggestion is never empty, so Finish can be enabled right away.
			getFinishButton().setEnabled(true);
			first = false;
		}
	}
}
