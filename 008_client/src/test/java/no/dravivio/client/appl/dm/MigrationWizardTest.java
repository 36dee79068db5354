package no.dravivio.client.appl.dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Properties;

import javax.swing.JLabel;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import no.dravivio.bs.BsFixture;
import no.dravivio.bs.fm.apc.wm.WorkingMemory;
import no.dravivio.common.FileUtil;
import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.common.as.ServiceStarter;
import no.dravivio.common.db.Storage;
import no.dravivio.common.resource.ImageResource;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.AlarmNotificationFactory;

/**
 * The data migration wizard (profile DataMigration): it exports the database of this machine to
 * files and imports them again, a database URL that answers nothing is reported, and the data
 * of an installed release is upgraded to the release of this build.
 */
public class MigrationWizardTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private MigrationWizard wizard;

    @BeforeClass
    public static void images() {
        // as the profile DataMigration runs it (the database settings are read from the profile)
        if (ApplicationRunner.getCurrentProfile() == null) {
            ServiceStarter.create(null, "DataMigration");
        }
        ResourceService.create();
        ResourceService.getInstance().addResource(ImageResource.ID, new ImageResource());
    }

    @After
    public void close() {
        if (wizard != null) {
            wizard.dispose();
        }
    }

    private MigrationWizard open() {
        wizard = new MigrationWizard(MigrationWizard.TITLE, null, false);
        wizard.initUI();
        return wizard;
    }

    /** Finish, wait until the queued work gives Cancel (Close) back, and check it succeeded. */
    private void finishAndWait() throws InterruptedException {
        wizard.finish();
        for (int i = 0; i < 600 && !wizard.getCancelButton().isEnabled(); i++) {
            Thread.sleep(100);
        }
        String result = ((JLabel) wizard.getProgressPage().getComponent(0)).getText();
        assertTrue(result, result.startsWith("Congratulations!"));
    }

    @Test
    public void exportsAndImportsTheDatabase() throws Exception {
        File dir = tmp.newFolder("export");
        SelectionPage selection = open().getSelectionPage();
        selection.exportDBButton.setSelected(true);
        selection.exportDBButton_mouseReleased(null);
        wizard.getExportPage().dir = dir;
        finishAndWait();
        assertTrue(new File(dir, "DBResource.beandata.xml").isFile());
        assertTrue(new File(dir, "DBResource.reldata.xml").isFile());

        selection = open().getSelectionPage();
        selection.importDBButton.setSelected(true);
        selection.importDBButton_mouseReleased(null);
        wizard.getImportPage().dir = dir;
        finishAndWait();
    }

    @Test
    public void aDatabaseThatAnswersNothingIsReported() {
        URLPage page = (URLPage) open().getUrlSettingPage();
        Properties p = new Properties();
        p.setProperty("connection.class", "org.apache.derby.jdbc.EmbeddedDriver");
        p.setProperty("connection.url", "jdbc:derby://127.0.0.1:1/nothing");
        page.setCurrentProperties(p);
        assertFalse(page.hasConnection());
        assertFalse(page.fbLabel.getText().isEmpty());
    }

    @Test
    public void anOracleUrlWithoutPortAndSidIsShownAsItsHost() {
        URLPage page = (URLPage) open().getUrlSettingPage();
        Properties p = new Properties();
        p.setProperty("connection.class", "oracle.jdbc.OracleDriver");
        p.setProperty("connection.url", "jdbc:oracle:thin:@dbhost");
        page.setCurrentProperties(p);
        assertEquals("dbhost", page.hostField.getText());
        assertEquals("", page.portField.getText());
        assertEquals("", page.dbField.getText());
    }

    @Test(timeout = 60000)
    public void anInstalledReleaseIsUpgradedToTheReleaseOfThisBuild() throws Exception {
        File dir = tmp.newFolder("installed");
        File build = new File(dir, "res/config/BuildId.build.xml");
        build.getParentFile().mkdirs();
        java.nio.file.Files.write(build.toPath(),
            "<build application=\"EMServer\" productname=\"EMServer\" release=\"1.9\" ics=\"*\" id=\"7\" date=\"2025-01-01\"/>".getBytes());
        open().getProductPage().setSourceDirectory(dir);
        wizard.getSummaryPage().pageWillBecomeVisible(0);
        String summary = wizard.getSummaryPage().textArea.getText();
        assertTrue(summary, summary.contains("Source: EMServer 1.9\n  Target: EMServer 2.0") && !summary.contains("#2"));
    }

    /**
     * Finish on the upgrade of an installed EMServer 1.9 (its build file and database settings)
     * completes; of its active alarms, the LANX alarm is deleted and the other stays.
     */
    @Test(timeout = 60000)
    public void anUpgradeOfAnInstalledReleaseCompletes() throws Exception {
        BsFixture.services(); // the statements of the active alarm storage
        WorkingMemory active = new WorkingMemory(); // the active alarms (activealarmlog) the settings name
        active.clear();
        active.add(AlarmNotificationFactory.createNotification(new MOID("no.dravivio.im.AXXCONNECT.ethernet.LANX", "lanx:4.1", new RID("ne")), 1));
        active.add(AlarmNotificationFactory.createNotification(new MOID("no.dravivio.im.AXXCONNECT.sdh.MSP", "msp:1.1", new RID("ne")), 2));
        File config = new File(tmp.newFolder("installed19"), "res/config");
        config.mkdirs();
        java.nio.file.Files.write(new File(config, "BuildId.build.xml").toPath(),
            "<build application=\"EMServer\" productname=\"EMServer\" release=\"1.9\" ics=\"*\"/>".getBytes());
        java.nio.file.Files.copy(new File("../res/config/rdbms.properties").toPath(), new File(config, "rdbms.properties").toPath());
        open().getProductPage().setSourceDirectory(config.getParentFile().getParentFile());
        try {
            finishAndWait();
            ((Storage) Storage.getInstance()).cleanUp(); // the upgrade stopped the database
            active = new WorkingMemory();
            assertTrue(active.query(1) == null && active.query(2) != null);
        } finally {
            // what the upgrade leaves for the server's next start
            FileUtil.deleteRecursive(new File("../res/migration/tmp"));
            new File("../res/migration/upgrade.properties").delete();
        }
    }
}
