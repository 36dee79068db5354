/*
 * Lets the user pick one migration task from a radio-button group, and rebuilds the wizard's
 * following pages on each mouse release over a button. Each handler casts the owning wizard to
 * MigrationWizard and calls removeConsecutivePages with currentStep. It then appends that task's
 * pages from the wizard and enables Next. getSelection reports the chosen task as a code from 0 to
 * 6, or -1 when nothing is selected.
 */
package no.dravivio.client.appl.dm;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import no.dravivio.bs.dm.MigrationManager;
import no.dravivio.client.gui.wizard.WizardPage;

public class SelectionPage extends WizardPage {
    /**
     * Every button is added to this group, so at most one is selected at a time; getSelection
     * depends on this because it returns the first selected button it finds.
     */
    ButtonGroup buttonGroup = new ButtonGroup();
    JRadioButton upgradeButton = new JRadioButton();
    JRadioButton exportDBButton = new JRadioButton();
    JRadioButton mySqlButton = new JRadioButton();
    JRadioButton oracleButton = new JRadioButton();
    JRadioButton versionButton = new JRadioButton();
    JRadioButton importDBButton = new JRadioButton();
    JRadioButton urlSettingButton = new JRadioButton();
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    /**
     * Passed to removeConsecutivePages by every handler; nothing in this class changes it from 0.
     */
    int currentStep = 0;
    /**
     * Used in this class only to build a MySqlDriverPage when the driver check fails.
     */
    MigrationManager manager = null;

    public SelectionPage(MigrationManager manager) {
        super("Select", "Select what you want to do. Every choice is described in consecutive steps.");
        this.manager = manager;
        add(getPanel());
    }

    /**
     * Checks the buttons in code order and returns the code of the first one selected. Because
     * upgradeButton starts selected, this returns 0 until the user picks another button.
     */
    public int getSelection() {
        if (upgradeButton.isSelected()) {
            return 0;
        }
        if (exportDBButton.isSelected()) {
            return 1;
        }
        if (importDBButton.isSelected()) {
            return 2;
        }
        if (mySqlButton.isSelected()) {
            return 3;
        }
        if (oracleButton.isSelected()) {
            return 4;
        }
        if (versionButton.isSelected()) {
            return 5;
        }
        if (urlSettingButton.isSelected()) {
            return 6;
        }
        return -1;
    }

    private JPanel getPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(gridBagLayout1);

        // Only the selection is set here and no pages are added. This class enables Next and
        // queues pages only in the release handlers, so the default choice still needs a click.
        upgradeButton.setSelected(true);

        // Each handler is bound to mouseReleased rather than to an action listener, so the page
        // list changes only through a mouse release on a button.
        importDBButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseReleased(MouseEvent e) {
                importDBButton_mouseReleased(e);
            }
        });
        exportDBButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseReleased(MouseEvent e) {
                exportDBButton_mouseReleased(e);
            }
        });
        mySqlButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseReleased(MouseEvent e) {
                mySqlButton_mouseReleased(e);
            }
        });
        oracleButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseReleased(MouseEvent e) {
                oracleButton_mouseReleased(e);
            }
        });
        versionButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseReleased(MouseEvent e) {
                versionButton_mouseReleased(e);
            }
        });
        urlSettingButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseReleased(MouseEvent e) {
                urlSettingButton_mouseReleased(e);
            }
        });
        upgradeButton.addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent e) {
                upgradeButton_mouseReleased(e);
            }
        });
        upgradeButton.setText("Product Data Migration");
        exportDBButton.setText("Export current configuration from database to file");
        importDBButton.setText("Import configuration from file into database");
        mySqlButton.setText("Migrate current database to MySQL");
        oracleButton.setText("Migrate current database to Oracle");
        versionButton.setText("Display current Data Source information");
        urlSettingButton.setText("Modify settings for database");

        buttonGroup.add(upgradeButton);
        buttonGroup.add(exportDBButton);
        buttonGroup.add(importDBButton);
        buttonGroup.add(mySqlButton);
        buttonGroup.add(oracleButton);
        buttonGroup.add(versionButton);
        buttonGroup.add(urlSettingButton);

        // The row index given to each button equals that button's getSelection code.
        addButton(panel, upgradeButton, 0);
        addButton(panel, versionButton, 5);
        addButton(panel, urlSettingButton, 6);

        return panel;
    }

    private void addButton(JPanel panel, JRadioButton button, int pos) {
        // Anchored west with a 5-pixel inset on the top, left and right, and padded 50 pixels
        // wider than the button's own size.
        panel.add(button,
                new GridBagConstraints(0, pos, 1, 1, 1.0, 0.0,
                        GridBagConstraints.WEST,
                        GridBagConstraints.HORIZONTAL,
                        new Insets(5, 5, 0, 5), 50, 0));
    }

    void exportDBButton_mouseReleased(MouseEvent e) {

        MigrationWizard wiz = (MigrationWizard) getWizard();

        // Clears first and then adds, so the pages appended here follow whatever
        // removeConsecutivePages leaves at currentStep. Every handler below repeats this order.
        wiz.removeConsecutivePages(currentStep);
        wiz.addPage(wiz.getExportPage());

        // enable wizards next button
        getNextButton().setEnabled(true);

    }

    void importDBButton_mouseReleased(MouseEvent e) {
        MigrationWizard wiz = (MigrationWizard) getWizard();

        wiz.removeConsecutivePages(currentStep);
        wiz.addPage(wiz.getImportPage());

        // enable wizards next button
        getNextButton().setEnabled(true);

    }

    void mySqlButton_mouseReleased(MouseEvent e) {
        MigrationWizard wiz = (MigrationWizard) getWizard();

        wiz.removeConsecutivePages(currentStep);

        // The driver page goes ahead of the MySQL page only when no driver is found, so the driver
        // step comes first.
        boolean driverExists = MySqlDriverPage.isDriverInstalled();
        if (!driverExists) {
            // A new driver page is built on each such click, while every other page in these
            // handlers comes from the wizard's getters.
            wiz.addPage(new MySqlDriverPage(manager));
        }


        wiz.addPage(wiz.getMySqlPage());

        // enable wizards next button
        getNextButton().setEnabled(true);
    }

    void oracleButton_mouseReleased(MouseEvent e) {
        MigrationWizard wiz = (MigrationWizard) getWizard();

        wiz.removeConsecutivePages(currentStep);

        OraclePage oraPage = wiz.getOraclePage();
        // The shared Oracle page has its version set to "Oracle" before it is queued.
        oraPage.setOracleVersion("Oracle");
        wiz.addPage(oraPage);

        // enable wizards next button
        getNextButton().setEnabled(true);
    }

    void versionButton_mouseReleased(MouseEvent e) {
        MigrationWizard wiz = (MigrationWizard) getWizard();

        wiz.removeConsecutivePages(currentStep);
        wiz.addPage(wiz.getVersionPage());

        // enable wizards next button
        getNextButton().setEnabled(true);
    }

    void urlSettingButton_mouseReleased(MouseEvent e) {
        MigrationWizard wiz = (MigrationWizard) getWizard();

        wiz.removeConsecutivePages(currentStep);
        wiz.addPage(wiz.getUrlSettingPage());

        // enable wizards next button
        getNextButton().setEnabled(true);
    }

    void upgradeButton_mouseReleased(MouseEvent e) {
        MigrationWizard wiz = (MigrationWizard) getWizard();

        wiz.removeConsecutivePages(currentStep);


        // The pages are added in this order, so the product page comes before the summary page.
        wiz.addPage(wiz.getProductPage());
        wiz.addPage(wiz.getSummaryPage());

        // enable wizards next button
        getNextButton().setEnabled(true);

    }

}
