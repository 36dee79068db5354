/*
 * Installer custom-code action whose install step calls abortInstallation(-1) on the installer
 * proxy. Uninstall does nothing, and both status messages are null.
 */
package no.dravivio.common.install;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

public class IAAbortInstallation extends CustomCodeAction {
	public void install(InstallerProxy ip) throws InstallException {
		ip.abortInstallation(-1);
	}
	
	public void uninstall(UninstallerProxy uip)throws InstallException {
	}
    
	public String getInstallStatusMessage(){
		return null;
	}
    
	public String getUninstallStatusMessage(){
		return null;
	}
}
