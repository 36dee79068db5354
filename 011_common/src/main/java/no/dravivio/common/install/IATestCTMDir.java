/*
 * Installer action that sets CTM_OVERWRITE to y or n, depending on whether the chosen install
 * directory lies in an existing CTM_HOME tree. It first checks IATestInstall.userInstallDirExist
 * and only then compares paths.
 */
package no.dravivio.common.install;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;

public class IATestCTMDir extends CustomCodeAction {
    public void install(InstallerProxy ip) throws InstallException {
        // An install directory that already has a bin folder always gets n, and the path test is
        // skipped.
        if (IATestInstall.userInstallDirExist(ip)) {
            ip.setVariable("$CTM_OVERWRITE$", "n");
            return;
	}
        
        String instDir = ip.substitute("$USER_INSTALL_DIR$");
        String ctmDir = ip.substitute("$lax.nl.env.CTM_HOME$");
        
        if ((ctmDir != null) && (ctmDir.length() > 0)) {
            // Quotes are stripped only from a non-empty value, because removeQuotes reads the
            // first character.
            ctmDir = IASetCECInstallDir.removeQuotes(ctmDir);
        }
        
        // The prefix test ignores case, so install dir C:\Ctm\app under CTM_HOME c:\ctm matches.
        // Even then, y is set only if that directory already exists.
        if ((ctmDir != null) && (ctmDir.length() > 0) && (instDir.toUpperCase().startsWith(ctmDir.toUpperCase()))) {
            File file = new File(instDir);
            if (file.exists()) {
                ip.setVariable("$CTM_OVERWRITE$", "y");
            }
            else
                ip.setVariable("$CTM_OVERWRITE$", "n");
        }
        else {
            ip.setVariable("$CTM_OVERWRITE$", "n");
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
