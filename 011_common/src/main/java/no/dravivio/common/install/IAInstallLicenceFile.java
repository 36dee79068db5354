/*
 * Installer action that installs a licence file by running LMTool with "-i" and the source path.
 * Beforehand it points the dravivio.lm.store system property at the destination directory, and
 * both paths come from installer variables.
 */
package no.dravivio.common.install;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

import no.dravivio.common.lm.LMTool;

public class IAInstallLicenceFile extends CustomCodeAction {
	public void install(InstallerProxy ip) throws InstallException {
		try {
			String sourceFile = ip.substitute("$LICENSE_SOURCE$");
			String destDir = ip.substitute("$LICENSE_DESTINATION$");
			
			// The property is set before LMTool.main runs, so any read of it during that call sees
			// destDir.
			System.setProperty("dravivio.lm.store", destDir);
			String[] args = new String[2];
			args[0] = "-i";
			args[1] = sourceFile;
			LMTool.main(args);
		} catch (Throwable e) {
			try {
				FileOutputStream err = new FileOutputStream("AXXTMN.error");
				PrintStream ps = new PrintStream(err);
				ps.println("Got Exception:" + e.getMessage());
				e.printStackTrace();
			} catch (FileNotFoundException e1) {
				// ignore
			}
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
