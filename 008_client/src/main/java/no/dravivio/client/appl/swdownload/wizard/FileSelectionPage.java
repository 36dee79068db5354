package no.dravivio.client.appl.swdownload.wizard;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;

import no.dravivio.client.gui.wizard.WizardPage;

/**
 * Chooses the file to install: a software package, or an equipment configuration (*.cdb).
 * Leaving the page tells the wizard the file's "Name" and "FileType".
 */
public class FileSelectionPage extends WizardPage {
    private static final long serialVersionUID = 1L;

    private final JTextField fileField = new JTextField();
    private final JButton browseButton = new JButton("Browse...");
    private JFileChooser fileChooser;

    public FileSelectionPage() {
        super("Select file", "Select the package or configuration file (*.CDB) to install.");
        setLayout(new GridBagLayout());
        fileField.setEditable(false);
        add(new JLabel("File:"), new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 4, 0, 4), 0, 0));
        add(fileField, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(4, 4, 0, 4), 0, 0));
        add(browseButton, new GridBagConstraints(1, 1, 1, 1, 0.0, 1.0, GridBagConstraints.NORTH,
                GridBagConstraints.NONE, new Insets(4, 4, 0, 4), 0, 0));
        browseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                browse();
            }
        });
    }

    private void browse() {
        if (fileChooser == null) {
            fileChooser = new JFileChooser(new File(".."));
        }
        if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            setFile(fileChooser.getSelectedFile());
        }
    }

    /**
     * Chooses the file.
     */
    public void setFile(File file) {
        fileField.setText(file != null ? file.getAbsolutePath() : "");
        if (getWizard() != null) {
            getNextButton().setEnabled(isNextEnabled());
        }
    }

    /**
     * @return the full path of the file chosen ("" for none)
     */
    public String getFileName() {
        return fileField.getText();
    }

    /**
     * @return "configuration" for a *.cdb file, else "package"
     */
    public static String getFileType(String fileName) {
        return fileName.toLowerCase().endsWith(".cdb") ? "configuration" : "package";
    }

    public boolean isNextEnabled() {
        return getFileName().length() > 0 && new File(getFileName()).isFile();
    }

    protected void pageWillBecomeInvisible(int step) {
        super.pageWillBecomeInvisible(step);
        if (getFileName().length() > 0) {
            setEnv("Name", new File(getFileName()).getName());
            setEnv("FileType", getFileType(getFileName()));
        }
    }
}
