/*
 * Installer action that checks for the licence file res/license/AXXTMN_1.1 under the user install
 * directory. When it is present, the action sets AXXINSITE_LICENSE_EXIST to y and
 * AXXINSITE_LICENSE_INFO to a text listing of the installed licences; otherwise the flag is n.
 */
package no.dravivio.common.install;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import no.dravivio.common.lm.ILM;
import no.dravivio.common.lm.LicenseInfo;
import no.dravivio.common.lm.LicenseManagementException;
import no.dravivio.common.lm.SimpleLM;

public class IATestLicenseAXXINSITE extends CustomCodeAction {
	
	 public static boolean licenseFileExist(InstallerProxy ip) {
	        String instDir = ip.substitute("$USER_INSTALL_DIR$");
	        File file = new File(instDir + "/res/license/AXXTMN_1.1");
	        // Only existence is checked; the file's contents are not read here.
	        if (file.exists()) {
	            return true;
		}
	        
	        return false;
	    }
	 
	 /**
	  * Lists licences through the SimpleLM instance. For each licence it writes tab-separated
	  * lines for feature, signature, expiry date and the node-lock flag, adds the node-lock data
	  * when locked, and ends the block with a blank line.
	  */
	 public static String readInfo(String filePath) {
		 try {
			ILM ilm = SimpleLM.getInstance();
			List licenseList = ilm.listLicenses();
			StringBuffer text = new StringBuffer();
			for (Iterator iter = licenseList.iterator(); iter.hasNext();) {
				LicenseInfo info = (LicenseInfo)iter.next();
				text.append("Feature:\t" + info.getFeature() + "\n");
				text.append("Signature:\t" + info.getSignature() + "\n");
				text.append("ExpiryDate:\t" + info.getExpiryDate() + "\n");
				text.append("NodeLocked:\t" + info.isNodeLocked() + "\n");
				if (info.isNodeLocked()) {
					text.append("\t" + info.getNodeLockData().toString() + "\n");
				}
				text.append("\n");
			}
	        return text.toString();
		} catch (LicenseManagementException lme) {
			return "LicenseManagementException: " + lme.getMessage();
		}
	 }
	
	 public void install(InstallerProxy ip) throws InstallException {
		if (licenseFileExist(ip)) {
			String instDir = ip.substitute("$USER_INSTALL_DIR$");
			ip.setVariable("$AXXINSITE_LICENSE_EXIST$", "y");
			String licInfo = readInfo(instDir + "/res/license/AXXTMN_1.1");
			// The info text is set only together with the y flag, so it is left untouched when the
			// licence file is absent.
			ip.setVariable("$AXXINSITE_LICENSE_INFO$", licInfo);
		}
		else {
			ip.setVariable("$AXXINSITE_LICENSE_EXIST$", "n");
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
