/*
 * Installer action that detects an earlier installation by a bin entry under the user install
 * directory. When one is found, it sets FILE_EXSIST to y and stores the serial number that
 * SeralNoReader reads from the res folder in OLD_SERIAL_NO. Otherwise FILE_EXSIST is n.
 * IATestCTMDir also uses userInstallDirExist.
 */
package no.dravivio.common.install;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;

import no.dravivio.common.build.SeralNoReader;

public class IATestInstall extends CustomCodeAction {

    public static boolean userInstallDirExist(InstallerProxy ip) {
        String instDir = ip.substitute("$USER_INSTALL_DIR$");
        // Only existence is checked, so an empty bin folder or a plain file named bin also counts
        // as an installation.
        File file = new File(instDir + "/bin");
        if (file.exists()) {
            return true;
	}
        
        return false;
    }
      
    public void install(InstallerProxy ip) throws InstallException {
        if (userInstallDirExist(ip)) {
            String instDir = ip.substitute("$USER_INSTALL_DIR$");
            ip.setVariable("$FILE_EXSIST$", "y");
            // The serial number is read only on this branch, so OLD_SERIAL_NO is left untouched
            // when no earlier installation is found.
            String oldSerialNo = SeralNoReader.readSerialNo(instDir + "/res/");
            ip.setVariable("$OLD_SERIAL_NO$", oldSerialNo);
        }
        else {
            ip.setVariable("$FILE_EXSIST$", "n");
        }
    }
	
    public void uninstall(UninstallerProxy uip) throws InstallException {
    }
    
    public String getInstallStatusMessage(){
        return null;
    }
    
    public String getUninstallStatusMessage(){
        return null;
    }
    
    public static void main(String[] args) {
    }
}
