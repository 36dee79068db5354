/*
 * Defines the EMServer upgrade steps for release 2.0 to 3.0 and for 3.0 to 3.0, both through one
 * nested upgrade class. Its execute only carries the sequence number file over from the source
 * installation and then asks the migration manager to delete user settings; no database work is
 * done.
 */
package no.dravivio.bs.dm.plugins;

import java.io.File;
import java.io.IOException;

import no.dravivio.bs.dm.ApplicationUpgrade;
import no.dravivio.bs.dm.MigrationManager;
import no.dravivio.bs.dm.UpgradePlugin;
import no.dravivio.common.FileUtil;
import no.dravivio.common.IStatusFeedback;

/** Upgrade plugin for the EMServer application.
 */
public class TMN32_40 extends UpgradePlugin {

  @Override
  public ApplicationUpgrade[] getApplicationUpgrades() {
    // The 3.0 to 3.0 entry lets an installation already on the target release run the same steps.
    ApplicationUpgrade[] aus = new ApplicationUpgrade[] {
      new TMN32_40AppUpgrade("EMServer", "2.0", "*", "EMServer", "3.0", "*"),
      new TMN32_40AppUpgrade("EMServer", "3.0", "*", "EMServer", "3.0", "*"),
    };
    return aus;
  }

  protected static class TMN32_40AppUpgrade extends ApplicationUpgrade {

    public TMN32_40AppUpgrade(String sourceApplication,
        String sourceRelease, String sourceIcs,
        String targetApplication, String targetRelease,
        String targetIcs) {
      super(sourceApplication, sourceRelease, sourceIcs,
          targetApplication, targetRelease, targetIcs);
    }

    @Override
    public void execute(File sourceDir, File targetDir,
        MigrationManager man, IStatusFeedback fb) throws Exception {
      // Copy the sequence number file from the source installation:
      copyFiles(sourceDir, targetDir, fb);
      // Signal that user settings are to be deleted:
      man.signalDeletionOfUserSettings(fb);
    }

    /**
     * seqFile is built under sourceDir, and both installation roots are passed along with it to
     * FileUtil.copyRelative.
     */
    private void copyFiles(File sourceDir, File targetDir, IStatusFeedback fb) throws IOException {
      // Copy only seqnum.bin file in order to get it's contents into target from source:
      File seqFile = new File(sourceDir, "/datastore/seqnum.bin");
      fb.setStatusText("Copying sequence number file");
      FileUtil.copyRelative(sourceDir, targetDir, seqFile);
    }

    @Override
    public String[] getActionDescriptions() {
      // The two descriptions are fixed texts, returned in a new array on each call.
      String[] s = new String[2];
      s[0] = "User settings will be restored to factory settings at next server startup.";
      s[1] = "If used, Derby database files will be copied from source- to target installation.";
      return s;
    }
  }
}
