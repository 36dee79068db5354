/*
 * Offers four release paths through one nested class: EMServer 1.7 to 1.8 or NMServer 3.0,
 * EMServer 1.8 to NMServer 3.0, and NMServer 2.5 to 3.0. Its execute copies only the sequence
 * number file and the audit configuration from the source root to the target root. It then asks
 * the MigrationManager to signal deletion of user settings; no mbean directory is copied.
 */
package no.dravivio.bs.dm.plugins;

import java.io.File;
import java.io.IOException;

import no.dravivio.bs.dm.ApplicationUpgrade;
import no.dravivio.bs.dm.MigrationManager;
import no.dravivio.bs.dm.UpgradePlugin;
import no.dravivio.common.FileUtil;
import no.dravivio.common.IStatusFeedback;

public class TMN25_30 extends UpgradePlugin {

    @Override
    public ApplicationUpgrade[] getApplicationUpgrades() {
        ApplicationUpgrade[] aus = {
                new TMN25_30AppUpgrade(UpgradePlugin.APP_EMSERVER, "1.7", "*", UpgradePlugin.APP_EMSERVER, "1.8", "*"),
                new TMN25_30AppUpgrade(UpgradePlugin.APP_EMSERVER, "1.7", "*", UpgradePlugin.APP_NMSERVER, "3.0", "*"),
                new TMN25_30AppUpgrade(UpgradePlugin.APP_EMSERVER, "1.8", "*", UpgradePlugin.APP_NMSERVER, "3.0", "*"),
                new TMN25_30AppUpgrade(UpgradePlugin.APP_NMSERVER, "2.5", "*", UpgradePlugin.APP_NMSERVER, "3.0", "*")
        };

        return aus;
    }

    protected static class TMN25_30AppUpgrade extends ApplicationUpgrade {

        public TMN25_30AppUpgrade(String sourceApplication, String sourceRelease, String sourceIcs, String targetApplication, String targetRelease, String targetIcs) {
            super(sourceApplication, sourceRelease, sourceIcs, targetApplication, targetRelease, targetIcs);
        }

        /**
         * The copy runs before the signal, so a failed copy leaves the signal unsent.
         */
        @Override
        public void execute(File sourceDir, File targetDir, MigrationManager man, IStatusFeedback fb) throws Exception {
            // manually copy files to migrate
            copyFiles(sourceDir, targetDir, fb);
            // signal deletion of user settings at next startup
            man.signalDeletionOfUserSettings(fb);
        }

        /**
         * Both files are resolved under sourceDir and handed to copyRelative with both roots; the
         * first IOException ends the method.
         */
        private void copyFiles(File sourceDir, File targetDir, IStatusFeedback fb) throws IOException {
            fb.setStatusText("Copying RDBMS configuration file");
            // Copy seqnums file
            File seqFile = new File(sourceDir, "/datastore/seqnum.bin");

            fb.setStatusText("Copying sequence number file");
            FileUtil.copyRelative(sourceDir, targetDir, seqFile);
            // Copy audit configuration
            File auditFile = new File(sourceDir, "/datastore/AXXTMN.audit.xml");

            fb.setStatusText("Copying audit configuration file");
            FileUtil.copyRelative(sourceDir, targetDir, auditFile);
        }

        @Override
        public String[] getActionDescriptions() {
            // The first entry matches the user-settings signal sent in execute, the second the
            // audit file copy.
            String[] s = {
                    "User settings will be restored to factory settings at next server startup.",
                    "Audit configuration copied from source to target installation."
            };
            return s;
        }
    }
}
