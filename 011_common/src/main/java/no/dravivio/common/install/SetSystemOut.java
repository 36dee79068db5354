package no.dravivio.common.install;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * Redirects the standard output and error streams to files during install.
 */
public class SetSystemOut extends CustomCodeAction {
     public void install(InstallerProxy ip) throws InstallException {
    	try
    	{
    		// Both files are opened before either stream is swapped, so if the second cannot be
    		// created, System.err and System.out both stay as they were. The names are relative to
    		// the installer's working directory.
    		PrintStream err = new PrintStream(new FileOutputStream("AXXTMN.error"));
    		PrintStream out = new PrintStream(new FileOutputStream("AXXTMN.out"));
    		System.setErr(err);
    		System.setOut(out);
    	}
    	catch (FileNotFoundException e)
    	{
    		// Keep the default streams if the files can not be created.
    	}
    }
     
	/* (non-Javadoc)
	 * @see com.zerog.ia.api.pub.CustomCodeAction#getInstallStatusMessage()
	 */
	public String getInstallStatusMessage() {
		return null;
	}
	/* (non-Javadoc)
	 * @see com.zerog.ia.api.pub.CustomCodeAction#getUninstallStatusMessage()
	 */
	public String getUninstallStatusMessage() {
		return null;
	}
	/* (non-Javadoc)
	 * @see com.zerog.ia.api.pub.CustomCodeAction#uninstall(com.zerog.ia.api.pub.UninstallerProxy)
	 */
	public void uninstall(UninstallerProxy up) throws InstallException {
	}
}
