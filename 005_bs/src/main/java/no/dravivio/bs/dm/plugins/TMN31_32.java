/*
 * Defines the EMServer upgrade steps for two release pairs, 1.9 to 2.0 and 2.0 to 2.0, both served
 * by one nested upgrade class. Its execute copies the sequence number file, starts the database,
 * deletes active alarms of two source classes in one transaction, stops the database and finally
 * asks the migration manager to delete user settings. The database start must come before the
 * delete, which opens its own connection.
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

/** Upgrade plugin for the EMServer application.
 */
public class TMN31_32 extends UpgradePlugin {
  @Override
  public ApplicationUpgrade[] getApplicationUpgrades() {
    // Both entries use "*" for source and target ICS; the second lets an installation already on
    // 2.0 run the same steps.
    ApplicationUpgrade[] aus = new ApplicationUpgrade[] {
      new TMN31_32AppUpgrade("EMServer", "1.9", "*", "EMServer", "2.0", "*"),
      new TMN31_32AppUpgrade("EMServer", "2.0", "*", "EMServer", "2.0", "*"),
    };
    return aus;
  }

  protected static class TMN31_32AppUpgrade extends ApplicationUpgrade {

    public TMN31_32AppUpgrade(String sourceApplication,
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

      // Make sure the database is started before we delete alarm data:
      startDB(fb);
      // Delete active alarms of the LANX and WANX classes:
      deleteActiveAlarmsThatAreNotValid(fb);
      // Stop the database again:
      stopDB(fb);
      // Signal that user settings are to be deleted:
      man.signalDeletionOfUserSettings(fb);
    }

    /**
     * Failures inside the transaction are caught here and reported through the status text, not
     * rethrown, so execute goes on to stop the database; only an SQLException from close leaves
     * this method.
     */
    private void deleteActiveAlarmsThatAreNotValid(IStatusFeedback fb) throws SQLException {
      fb.setStatusText("Now deleting alarms that are not valid from active alarm table...");
      Connection con = null;
      int deleteCount = 0;
      try {
        con = createConnection(fb, "activealarmlog");
        StringBuffer deleteSql = new StringBuffer();
        deleteSql.append("delete from activealarmlog")
        .append(" where Source_Class in ")
        .append("('no.dravivio.im.AXXCONNECT.ethernet.LANX','no.dravivio.im.AXXCONNECT.ethernet.WANX')");
        // Auto-commit is turned off so the delete is committed explicitly, letting the catch block
        // roll it back.
        con.setAutoCommit(false);
        Statement stmt = con.createStatement();
        deleteCount = stmt.executeUpdate(deleteSql.toString());
        stmt.close();
        con.commit();
        con.setAutoCommit(true);
      } catch (Exception e) {
        String msg = "Failed deleting active alarms";
        fb.setStatusText(msg);
        try {
          if (con != null) {
            con.rollback();
          }
        } catch (SQLException e1) {
          fb.setStatusText("Rollback failed");
        }
        e.printStackTrace();
      } finally {
        // Closing in finally releases the connection on both success and failure.
        if(con!=null) {
          con.close();
        }
      }
      // deleteCount keeps its initial 0 when executeUpdate did not return, so the message then
      // reads "0 active alarms deleted successfully".
      fb.setStatusText(deleteCount + " active alarms deleted successfully");
    }

    private void copyFiles(File sourceDir, File targetDir, IStatusFeedback fb) throws IOException {
      // Copy only seqnum.bin file in order to get it's contents into target from source:
      File seqFile = new File(sourceDir, "/datastore/seqnum.bin");
      fb.setStatusText("Copying sequence number file");
      FileUtil.copyRelative(sourceDir, targetDir, seqFile);
    }

    @Override
    public String[] getActionDescriptions() {
      String[] s = new String[2];
      s[0] = "User settings will be restored to factory settings at next server startup.";
      s[1] = "If used, Derby database files will be copied from source- to target installation.";
      return s;
    }
  }
}
