/*
 * Installer action that sets CTM_LINK_OVERWRITE to y when the user shortcut folder starts,
 * ignoring case, with the CTM_LINK environment path. It sets n otherwise, including when CTM_LINK
 * is empty.
 */
package no.dravivio.common.install;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

public class IATestCTMLink extends CustomCodeAction {
    public void install(InstallerProxy ip) throws InstallException {
        String instDir = ip.substitute("$USER_SHORTCUTS$");
        String ctmDir = ip.substitute("$lax.nl.env.CTM_LINK$");
        // Unlike IATestCTMDir, quotes are not stripped here and the folder need not exist.
        if ((ctmDir != null) && (ctmDir.length() > 0) && (instDir.toUpperCase().startsWith(ctmDir.toUpperCase()))) {
            ip.setVariable("$CTM_LINK_OVERWRITE$", "y");
        }
        else
            ip.setVariable("$CTM_LINK_OVERWRITE$", "n");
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
