/*
 * Migrates EMServer 1.7 or NMServer 2.5 to EMServer 1.9. Besides copying the sequence number and
 * audit files and signalling deletion of user settings, execute starts the database and rewrites
 * stored MOID strings in the MBEAN_DATA table inside one transaction. It then stops the database
 * again. The three UPDATE statements move TopologyLink MOIDs into the tplgy package and drop the
 * link segment from PTP MOIDs. For PTP MOIDs this rewrite applies both to the moid column and to
 * values that hold such MOIDs.
 */
package no.dravivio.bs.dm.plugins;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import no.dravivio.bs.dm.ApplicationUpgrade;
import no.dravivio.bs.dm.MigrationManager;
import no.dravivio.bs.dm.UpgradePlugin;
import no.dravivio.common.FileUtil;
import no.dravivio.common.IStatusFeedback;
import no.dravivio.common.msg.ApplicationException;

public class TMN25_31 extends UpgradePlugin {

    @Override
    public ApplicationUpgrade[] getApplicationUpgrades() {
        ApplicationUpgrade[] aus = {
                new TMN25_31AppUpgrade(UpgradePlugin.APP_EMSERVER, "1.7", "*", UpgradePlugin.APP_EMSERVER, "1.9", "*"),
                new TMN25_31AppUpgrade(UpgradePlugin.APP_NMSERVER, "2.5", "*", UpgradePlugin.APP_EMSERVER, "1.9", "*")
        };

        return aus;
    }

    protected static class TMN25_31AppUpgrade extends ApplicationUpgrade {

        public TMN25_31AppUpgrade(String sourceApplication, String sourceRelease, String sourceIcs, String targetApplication, String targetRelease, String targetIcs) {
            super(sourceApplication, sourceRelease, sourceIcs, targetApplication, targetRelease, targetIcs);
        }

        @Override
        public void execute(File sourceDir, File targetDir, MigrationManager man, IStatusFeedback fb) throws Exception {
            // manually copy files to migrate
            copyFiles(sourceDir, targetDir, fb);

            // signal deletion of user settings at next startup
            man.signalDeletionOfUserSettings(fb);

            // Transform links in the mbean_data table
            // Start hsqldb database
            startDB(fb);

            // The database has to be running before transformLinksInDatabase opens its connection;
            // stopDB follows only once the transform returns.
            transformLinksInDatabase(fb);

            // Shutdown database
            stopDB(fb);
        }

        /**
         * Rewrites stored MOIDs that start with the common.link package.
         * "MOID[no.dravivio.im.common.link.TopologyLink..." becomes
         * "MOID[no.dravivio.im.tplgy.link.TopologyLink...", and "...im.common.link.PTP..." becomes
         * "...im.common.PTP...".
         */
        private void transformLinksInDatabase(IStatusFeedback fb) {
            fb.setStatusText("Starts transforming database...");
            // Connection to the "mbeans" database, used for all three updates below.
            Connection con = createConnection(fb, "mbeans");

            try {
                // Transform data
                String updateSql = "UPDATE MBEAN_DATA SET moid=CONCAT(CONCAT(SUBSTR(moid,1,INSTR(moid,'common')-1),'tplgy.'),SUBSTR(moid,INSTR(moid,'link'),LENGTH(moid)-INSTR(moid,'common'))) WHERE moid LIKE 'MOID[no.dravivio.im.common.link.TopologyLink%'";
                // Keeps everything before "link" ("MOID[no.dravivio.im.common.") and appends
                // everything from "PTP" to the end, since LENGTH-INSTR+1 is exactly the count of
                // remaining characters.
                String stmt2 = "UPDATE MBEAN_DATA SET moid=CONCAT(SUBSTR(moid,1,INSTR(moid,'link')-1),SUBSTR(moid,INSTR(moid,'PTP'),LENGTH(moid)-INSTR(moid,'PTP')+1)) WHERE moid LIKE 'MOID[no.dravivio.im.common.link.PTP%'";
                // Same cut as the statement above, applied to the value column for rows whose
                // value is a PTP MOID, so those stored values get the same new form.
                String stmt3 = "UPDATE MBEAN_DATA SET value=CONCAT(SUBSTR(value,1,INSTR(value,'link')-1),SUBSTR(value,INSTR(value,'PTP'),LENGTH(value)-INSTR(value,'PTP')+1)) WHERE value LIKE 'MOID[no.dravivio.im.common.link.PTP%'";

                // With auto-commit off, the three updates commit or roll back together; rewritten
                // rows no longer match the LIKE patterns, so running them again changes nothing.
                con.setAutoCommit(false);
                Statement stmt = con.createStatement();

                stmt.executeUpdate(updateSql);
                stmt.executeUpdate(stmt2);
                stmt.executeUpdate(stmt3);

                stmt.close();
                con.commit();
                con.setAutoCommit(true);
                con.close();
            } catch (Exception e) {
                // On any failure the transaction is rolled back and the connection closed, each
                // step reporting its own failure through fb; the error is then rethrown as
                // ApplicationException, which propagates out of execute.
                String msg = "Transforming database failed. Rolling back...";

                fb.setStatusText(msg);

                try {
                    con.rollback();
                } catch (SQLException e1) {
                    fb.setStatusText("Rollback failed");
                }

                try {
                    // Closing the connection also closes its open statement.
                    con.close();
                } catch (SQLException e1) {
                    fb.setStatusText("Closing database connection failed");
                }

                throw new ApplicationException("Transforming database failed", e);
            }
            fb.setStatusText("Transforming database done successfully");
        }

        /**
         * Only the sequence number and audit files are copied, each resolved under sourceDir and
         * passed with both roots to copyRelative.
         */
        private void copyFiles(File sourceDir, File targetDir, IStatusFeedback fb) throws IOException {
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
            // The third entry describes the MBEAN_DATA rewrite done in transformLinksInDatabase.
            String[] s = {
                    "User settings will be restored to factory settings at next server startup.",
                    "Audit configuration copied from source to target installation.",
                    "Transformations on mbean_data table."
            };
            return s;
        }
    }
}
