package no.dravivio.client.appl.lic;

import java.awt.BorderLayout;
import java.util.Iterator;
import java.util.List;

import javax.swing.JLabel;

import no.dravivio.client.gui.wizard.WizardPage;
import no.dravivio.common.Logger;
import no.dravivio.common.lm.LicenseInfo;
import no.dravivio.common.lm.LicenseManagementException;

/**
 * Wizard page listing the licenses installed at the destination chosen on the page before (the
 * local store or the server's license manager).
 */
public class CurrentLicensePage extends WizardPage {
    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(CurrentLicensePage.class);

    private final LicensePanel licenses = new LicensePanel();
    private final JLabel info = new JLabel();

    public CurrentLicensePage() {
        super("Current licenses", "The licenses installed at the destination.\n");
        setLayout(new BorderLayout());
        add(licenses, BorderLayout.CENTER);
        add(info, BorderLayout.SOUTH);
    }

    protected void pageWillBecomeVisible(int step) {
        super.pageWillBecomeVisible(step);
        licenses.clear();
        info.setText("");
        try {
            List list = ((LicenseWizard) getWizard()).getCurrentLm().listLicenses();
            if (list != null) {
                for (Iterator i = list.iterator(); i.hasNext();) {
                    Object o = i.next();
                    if (o instanceof LicenseInfo) {
                        licenses.showLicense((LicenseInfo) o);
                    }
                }
            }
            if (licenses.getLicenseCount() == 0) {
                info.setText("No licenses are installed.");
            }
        } catch (LicenseManagementException e) {
            log.error("Unable to list the licenses", e);
            info.setText("Unable to list the licenses: " + e.getMessage());
        }
    }

    /**
     * @return the panel of the licenses shown
     */
    public LicensePanel getLicensePanel() {
        return licenses;
    }
}
