/*
 * Variant of IATestInstall with a stricter test for an earlier installation. Its install step sets
 * FILE_EXSIST and OLD_SERIAL_NO the same way, reading the old serial number from the res folder.
 */
package no.dravivio.common.install;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;

import no.dravivio.common.build.SeralNoReader;

/**
 * filtrer ut om folder kun inneholder lisens katalog
 */
public class IATestInstallAXXINSITE extends CustomCodeAction {
	
	 public static boolean userInstallDirExist(InstallerProxy ip) {
	        String instDir = ip.substitute("$USER_INSTALL_DIR$");
	        File file = new File(instDir + "/bin");
	        if (file.exists()) {
	            // A bin folder counts as an installation only if it has entries besides a lone
	            // entry named license. Empty gives false, only license gives false, and license
	            // plus any other entry gives true.
	            String[] subdir = file.list();
	            if (subdir.length == 0) {
	            	return false;
	            }
	            if (subdir.length == 1) {
	            	if (subdir[0].equals("license")) {
	            		return false;
	            	}
	            }
	            return true;
		}
	        
	        // A missing bin folder gives false, so FILE_EXSIST becomes n.
	        return false;
	    }

	 public void install(InstallerProxy ip) throws InstallException {
	        if (userInstallDirExist(ip)) {
	            String instDir = ip.substitute("$USER_INSTALL_DIR$");
	            ip.setVariable("$FILE_EXSIST$", "y");
	            // Reached only when userInstallDirExist was true, so a folder holding just the
	            // license entry never triggers a serial number read.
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
