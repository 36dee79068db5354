/*
 * Offers four release paths to the migration manager through a single nested upgrade class. Its
 * execute moves the RDBMS configuration, the sequence number file, the audit configuration and the
 * mbean datastore directory from the source root to the target root. Afterwards it lets the
 * MigrationManager signal deletion of user settings.
 */
package no.dravivio.bs.dm.plugins;

import java.io.File;
import java.io.IOException;

import no.dravivio.bs.dm.ApplicationUpgrade;
import no.dravivio.bs.dm.MigrationManager;
import no.dravivio.bs.dm.UpgradePlugin;
import no.dravivio.common.FileUtil;
import no.dravivio.common.IStatusFeedback;

public class TMN24_25 extends UpgradePlugin {

    @Override
    public ApplicationUpgrade[] getApplicationUpgrades() {
        // Paths are EMServer 1.6 to EMServer 1.7 or NMServer 2.5, EMServer 1.7 to NMServer 2.5,
        // and NMServer 2.4 to NMServer 2.5, all with "*" as ICS.
        ApplicationUpgrade[] aus = {
                new TMN24_25AppUpgrade(UpgradePlugin.APP_EMSERVER, "1.6", "*", UpgradePlugin.APP_EMSERVER, "1.7", "*"),
                new TMN24_25AppUpgrade(UpgradePlugin.APP_EMSERVER, "1.6", "*", UpgradePlugin.APP_NMSERVER, "2.5", "*"),
                new TMN24_25AppUpgrade(UpgradePlugin.APP_EMSERVER, "1.7", "*", UpgradePlugin.APP_NMSERVER, "2.5", "*"),
                new TMN24_25AppUpgrade(UpgradePlugin.APP_NMSERVER, "2.4", "*", UpgradePlugin.APP_NMSERVER, "2.5", "*")
        };

        return aus;
    }

    protected static class TMN24_25AppUpgrade extends ApplicationUpgrade {

        public TMN24_25AppUpgrade(String sourceApplication, String sourceRelease, String sourceIcs, String targetApplication, String targetRelease, String targetIcs) {
            super(sourceApplication, sourceRelease, sourceIcs, targetApplication, targetRelease, targetIcs);
        }

        /**
         * Copying comes first, so a failed copy propagates as an IOException before the
         * user-settings signal is sent.
         */
        @Override
        public void execute(File sourceDir, File targetDir, MigrationManager man, IStatusFeedback fb) throws Exception {
            // manually copy files to migrate
            copyFiles(sourceDir, targetDir, fb);
            // signal deletion of user settings at next startup
            man.signalDeletionOfUserSettings(fb);
        }

        /**
         * Each file is named under sourceDir and given to copyRelative together with both roots;
         * an IOException stops the remaining copies.
         */
        private void copyFiles(File sourceDir, File targetDir, IStatusFeedback fb) throws IOException {
            // Copy RDBMS configuration file
            fb.setStatusText("Copying RDBMS configuration file");
            FileUtil.copyRelative(sourceDir, targetDir, new File(sourceDir, "/res/config/rdbms.properties"));
            // Copy seqnums file
            File seqFile = new File(sourceDir, "/datastore/seqnum.bin");

            fb.setStatusText("Copying sequence number file");
            FileUtil.copyRelative(sourceDir, targetDir, seqFile);
            // Copy audit configuration
            File auditFile = new File(sourceDir, "/datastore/AXXTMN.audit.xml");

            fb.setStatusText("Copying audit configuration file");
            FileUtil.copyRelative(sourceDir, targetDir, auditFile);
            // Copy complete HSQL database
            fb.setStatusText("Copying HSQL mbean file");
            // The complete datastore/mbean directory goes to the same relative directory under
            // targetDir.
            FileUtil.copyDirectory(new File(sourceDir, "/datastore/mbean"), new File(targetDir, "/datastore/mbean"), true);
        }

        @Override
        public String[] getActionDescriptions() {
            // Descriptive text only; a new array is created per call.
            String[] s = {
                    "Copies HSQL database files, if used, from source to target installation.",
                    "Copies configuration between source and target databases/instances if database URL is different.",
                    "Copies audit configuration from source to target installation."
            };
            return s;
        }
    }
}
