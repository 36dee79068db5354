/*
 * A three-page wizard: choose the destination (local, or remote after a login), view the current
 * license, and select a license file. LoginPage hands the chosen license manager to setCurrentLm
 * when it is left. finish reads the selected file's bytes and passes them to that manager's
 * addLicenses. Finish, cancel and closing the window each log off any remote session.
 */
package no.dravivio.client.appl.lic;

import java.io.File;
import java.io.FileInputStream;

import javax.swing.JOptionPane;

import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.wizard.Wizard;
import no.dravivio.client.gui.wizard.WizardPage;
import no.dravivio.common.lm.ILM;
import no.dravivio.common.lm.LicenseManagementException;
import no.dravivio.common.lm.SimpleLM;
import no.dravivio.common.resource.ResourceService;

public class LicenseWizard extends Wizard {
	private LicenseLoadPage loadPage = null;
	private LoginPage loginPage = null;
	private ILM currentLm;
	
	public LicenseWizard(String title, DesktopWindow parent, boolean modal) {
		super(title, parent, modal);
	}

	@Override
	public void initUI() {
		super.initUI();

        setWelcomeText("Welcome to the Install License Wizard",
        "This wizard lets you to install a license for this product.\n");
        
		loadPage = new LicenseLoadPage();
		loginPage = new LoginPage();
		
		WizardPage[] pages = new WizardPage[3];
        pages[0] = loginPage;
        pages[1] = new CurrentLicensePage();
		pages[2] = loadPage;
        
		setImage(ResourceService.getInstance().getImage("wizard/Install.gif"));
		setPages(pages);		
	}

	/**
	 * Falls back to the local SimpleLM when no manager has been set; a null passed to setCurrentLm
	 * also lands here.
	 */
	public ILM getCurrentLm() throws LicenseManagementException {
		if (currentLm == null) 
			currentLm = SimpleLM.getInstance();
		
		return currentLm;
	}

	public void setCurrentLm(ILM ilm) {
		this.currentLm = ilm;
	}
	
    private byte[] readKey(File f) throws Exception {
        // The buffer is sized to the file length and filled by a single read.
        byte rc[] = new byte[(int) f.length()];
        FileInputStream fis = new FileInputStream(f);
        fis.read(rc);
        fis.close();
        return rc;
    }

	@Override
	protected void finish() {
		// If no file was chosen, the install is skipped and the wizard still finishes.
		if (loadPage.licenseFile() != null) {
			try {
				ILM ilm = getCurrentLm();
				byte[] key = readKey(loadPage.licenseFile());
				ilm.addLicenses(key);
            } catch (Throwable e) {
                JOptionPane.showMessageDialog(loadPage, "Failed to load license " +
                    e.getMessage() + "(" + e.getClass().getName() + " at " +
                    e.getStackTrace()[0].getFileName() + ":" +
                    e.getStackTrace()[0].getLineNumber() + ")",
                "Load license", 
                JOptionPane.ERROR_MESSAGE);
			}
		}

		// Logs off before the base finish so that the remote session is closed on this path too.
		loginPage.logOff();
		super.finish();
	}

	@Override
	protected void cancel() {
		loginPage.logOff();
		super.cancel();
	}

	@Override
	public void windowClosing() {
		loginPage.logOff();
		super.windowClosing();
	}
}
