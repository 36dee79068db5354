package no.dravivio.client.appl.dm;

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

import no.dravivio.bs.dm.MigrationManager;
import no.dravivio.bs.dm.UpgradeInfo;
import no.dravivio.client.gui.wizard.WizardPage;
import no.dravivio.common.build.AppRelease;

/**
 * Product data migration: the folder of the installation whose data is taken over. The release
 * installed there is read from it; the upgrade from it to this release is handed to the wizard
 * (and so shown on the summary page). Next needs a folder whose release is known.
 */
public class ProductPage extends WizardPage {
    private static final long serialVersionUID = 1L;

    private final MigrationManager manager;
    private final JTextField dirField = new JTextField();
    private final JButton browseButton = new JButton("Browse...");
    private final JLabel sourceLabel = new JLabel(" ");
    private final JLabel targetLabel = new JLabel(" ");
    private JFileChooser fileChooser;
    private UpgradeInfo info;

    public ProductPage(MigrationManager manager) {
        super("Product", "Select the folder of the installation whose data is to be migrated "
            + "into this release.");
        this.manager = manager;
        setLayout(new GridBagLayout());
        dirField.setEditable(false);
        add(new JLabel("Installation folder:"), new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 4, 0, 4), 0, 0));
        add(dirField, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(4, 4, 0, 4), 0, 0));
        add(browseButton, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(4, 4, 0, 4), 0, 0));
        add(sourceLabel, new GridBagConstraints(0, 2, 2, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(12, 4, 0, 4), 0, 0));
        add(targetLabel, new GridBagConstraints(0, 3, 2, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.HORIZONTAL, new Insets(4, 4, 0, 4), 0, 0));
        targetLabel.setText("Migrated to: " + describe(manager.getTargetRelease()));
        browseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                browse();
            }
        });
    }

    private void browse() {
        if (fileChooser == null) {
            fileChooser = new JFileChooser(new File("../.."));
            fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        }
        if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            setSourceDirectory(fileChooser.getSelectedFile());
        }
    }

    /**
     * Reads the release installed in a folder and hands the upgrade from it to the wizard.
     *
     * @return the upgrade, or null when the folder holds no known release
     */
    public UpgradeInfo setSourceDirectory(File dir) {
        dirField.setText(dir.getAbsolutePath());
        info = manager.createUpgradeInfo(dir);
        if (info != null) {
            sourceLabel.setText("Installed release: " + describe(info.getSource()));
            targetLabel.setText("Migrated to: " + describe(info.getTarget()));
        } else {
            sourceLabel.setText("No known release is installed in this folder.");
        }
        if (getWizard() instanceof MigrationWizard) {
            ((MigrationWizard) getWizard()).setUpgradeInfo(info);
        }
        if (getWizard() != null) {
            getNextButton().setEnabled(isNextEnabled());
        }
        return info;
    }

    private static String describe(AppRelease release) {
        return release.getApplication() + " " + release.getRelease();
    }

    public boolean isNextEnabled() {
        return info != null;
    }
}
