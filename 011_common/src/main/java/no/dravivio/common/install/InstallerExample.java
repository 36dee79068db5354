package no.dravivio.common.install;

import java.io.File;
import java.io.PrintStream;

import no.dravivio.common.build.IAGetBuildId;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallerProxy;

/**
 * Example of the installer's part: sets the installer variables the custom actions read on an
 * InstallerProxy and runs the install of each action, in the order an installer would, then shows
 * the variables they set. The actions write AXXTMN.out and AXXTMN.error in the working folder.
 * <p>
 * Usage: InstallerExample &lt;install folder&gt; &lt;licence file&gt;
 */
public class InstallerExample {

    private static final String[] SET = {"$BASE_LINE$", "$BUILD_DATE$", "$BUILD_ID$", "$USER_INSTALL_DIR$",
        "$FILE_EXSIST$", "$OLD_SERIAL_NO$", "$AXXINSITE_LICENSE_EXIST$", "$CTM_OVERWRITE$", "$CTM_LINK_OVERWRITE$"};

    public static void main(String[] args) {
        PrintStream out = System.out;
        File dir = new File(args[0]).getAbsoluteFile();
        InstallerProxy ip = new InstallerProxy();
        ip.setVariable("$USER_INSTALL_DIR$", dir.getPath());
        ip.setVariable("$lax.nl.env.CEC_HOME$", "");
        ip.setVariable("$lax.nl.env.CTM_HOME$", dir.getParent());
        ip.setVariable("$USER_SHORTCUTS$", new File(dir, "shortcuts").getPath());
        ip.setVariable("$lax.nl.env.CTM_LINK$", "");
        ip.setVariable("$lax.nl.env.CRAFT_CONFIG_FILE$", new File(dir, "craft.properties").getPath());
        ip.setVariable("$LICENSE_SOURCE$", new File(args[1]).getAbsolutePath());
        ip.setVariable("$LICENSE_DESTINATION$", new File(dir, "res/license").getPath());
        dir.mkdirs();

        CustomCodeAction[] actions = {new SetSystemOut(), new IAGetBuildId(), new IASetCECInstallDir(),
            new IATestInstall(), new IATestInstallAXXINSITE(), new IATestLicenseAXXINSITE(), new IATestCTMDir(),
            new IATestCTMLink(), new IAWriteInstallDir(), new IAInstallLicenceFile(), new UninstallWarningMsg(),
            new IAAbortInstallation()};
        for (int i = 0; i < actions.length; i++) {
            out.println(actions[i].getClass().getSimpleName() + ".install");
            try {
                actions[i].install(ip);
            } catch (Exception e) {
                out.println("  " + e);
            }
        }
        for (int i = 0; i < SET.length; i++) {
            out.println(SET[i] + " = " + ip.substitute(SET[i]));
        }
    }
}
