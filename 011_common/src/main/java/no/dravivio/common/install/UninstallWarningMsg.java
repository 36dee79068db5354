package no.dravivio.common.install;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import javax.swing.JOptionPane;

/**
 * This class gives a warning to the user that CEC must be closed while
 * uninstalling CEC.
 */
public class UninstallWarningMsg extends CustomCodeAction 
{
	/* (non-Javadoc)
	 * @see com.zerog.ia.api.pub.CustomCodeAction#install(com.zerog.ia.api.pub.InstallerProxy)
	 */
	public void install(InstallerProxy arg0) throws InstallException 
	{
	}
 
	
	/* (non-Javadoc)
	 * @see com.zerog.ia.api.pub.CustomCodeAction#uninstall(com.zerog.ia.api.pub.UninstallerProxy)
	 */
	public void uninstall(UninstallerProxy arg0) throws InstallException
	{
	    // The dialog is modal with no parent frame, so uninstall waits here until the user
	    // dismisses it. It only warns: its result is not used and cannot stop the uninstall.
	    JOptionPane.showMessageDialog(null, "Cisco Edge Craft must be closed "  
                                            + "before continuing with UnInstallation",
                                            "CEC Warning",
                                            JOptionPane.WARNING_MESSAGE );
	}

	
	/* (non-Javadoc)
	 * @see com.zerog.ia.api.pub.CustomCodeAction#getInstallStatusMessage()
	 */
	public String getInstallStatusMessage() 
	{
		return null;
	}

	
	/* (non-Javadoc)
	 * @see com.zerog.ia.api.pub.CustomCodeAction#getUninstallStatusMessage()
	 */
	public String getUninstallStatusMessage() 
	{
		return null;
	}

}
