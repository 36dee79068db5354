/*
 * Installer custom action that copies the baseline, build date and build id from BuildIdWrapper
 * into installer variables during install. Uninstall does nothing, and both status messages are
 * null.
 */
package no.dravivio.common.build;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

public class IAGetBuildId extends CustomCodeAction
{
   public IAGetBuildId()
   {
      super();
   }

   public void install(InstallerProxy ip) throws InstallException
   {
      // Each getter falls back to its own default text when the build properties lack the key.
      ip.setVariable("$BASE_LINE$", BuildIdWrapper.getBuildDesc() );
      ip.setVariable("$BUILD_DATE$", BuildIdWrapper.getBuildDate() );
      ip.setVariable("$BUILD_ID$", BuildIdWrapper.getBuildId() );
   }

   public void uninstall(UninstallerProxy up) throws InstallException
   {
   }
   public String getInstallStatusMessage()
   {
      return null;
   }
   public String getUninstallStatusMessage()
   {
      return null;
   }
}
