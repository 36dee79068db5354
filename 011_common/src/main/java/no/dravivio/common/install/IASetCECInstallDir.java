/*
 * Installer action that makes the CEC_HOME environment variable, with surrounding quotes removed,
 * the user install directory. Nothing changes when that variable is empty. The other install
 * actions reuse removeQuotes.
 */
package no.dravivio.common.install;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

public class IASetCECInstallDir extends CustomCodeAction {
	/**
	 * Strips one leading and one trailing double quote if present, so a quoted C:\cec becomes
	 * C:\cec. Callers pass a non-empty string because charAt(0) needs one.
	 */
	public static String removeQuotes(String s) {
		String retvalue = s;
		if (retvalue.charAt(0) == '"') {
			retvalue = retvalue.substring(1);
		}
		if (retvalue.charAt(retvalue.length() - 1) == '"') {
			retvalue = retvalue.substring(0, retvalue.length() - 1);
		}
		return retvalue;
	
	}
	
	public void install(InstallerProxy ip) throws InstallException {
		String cecDir = ip.substitute("$lax.nl.env.CEC_HOME$");
		
		if ((cecDir != null) && (cecDir.length() > 0)) {
			// Remove quotes in path
			cecDir = removeQuotes(cecDir);
			ip.setVariable("$USER_INSTALL_DIR$", cecDir);
		}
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
