package no.dravivio.client.appl.swdownload.deploy;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import no.dravivio.client.gui.wizard.WizardPage;

/**
 * The name, version and description of a software bundle made by the deployment creator.
 * Leaving the page tells the wizard "Name", "Version" and "Description".
 */
public class BundleInfoPage extends WizardPage {
    private static final long serialVersionUID = 1L;

    private final JTextField nameField = new JTextField();
    private final JTextField versionField = new JTextField();
    private final JTextField descriptionField = new JTextField();

    public BundleInfoPage() {
        super("Bundle", "Enter the name and version of the bundle.");
        setLayout(new GridBagLayout());
        addRow(0, "Name:", nameField);
        addRow(1, "Version:", versionField);
        addRow(2, "Description:", descriptionField);
        add(new JLabel(" "), new GridBagConstraints(0, 3, 2, 1, 1.0, 1.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        DocumentListener l = new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                changed();
            }

            public void removeUpdate(DocumentEvent e) {
                changed();
            }

            public void changedUpdate(DocumentEvent e) {
                changed();
            }
        };
        nameField.getDocument().addDocumentListener(l);
        versionField.getDocument().addDocumentListener(l);
    }

    private void addRow(int y, String label, JTextField field) {
        add(new JLabel(label), new GridBagConstraints(0, y, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(4, 4, 0, 4), 0, 0));
        add(field, new GridBagConstraints(1, y, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(4, 4, 0, 4), 0, 0));
    }

    private void changed() {
        if (getWizard() != null) {
            getNextButton().setEnabled(isNextEnabled());
        }
    }

    public String getBundleName() {
        return nameField.getText().trim();
    }

    public String getVersion() {
        return versionField.getText().trim();
    }

    public String getBundleDescription() {
        return descriptionField.getText().trim();
    }

    public boolean isNextEnabled() {
        return getBundleName().length() > 0 && getVersion().length() > 0;
    }

    protected void pageWillBecomeInvisible(int step) {
        super.pageWillBecomeInvisible(step);
        setEnv("Name", getBundleName());
        setEnv("Version", getVersion());
        setEnv("Description", getBundleDescription());
    }
}
