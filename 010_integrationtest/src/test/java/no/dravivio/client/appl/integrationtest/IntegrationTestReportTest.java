package no.dravivio.client.appl.integrationtest;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import javax.swing.JButton;

import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.ApplicationManager;
import no.dravivio.common.Env;
import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.common.lang.TranslationManager;
import no.dravivio.common.resource.ImageResource;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.test.mgt.StandInNeCraftTest;

/**
 * The IntegrationTest window (its context found through PluginManager), started against the
 * stand-in NE connected through the craft, walks the NE's objects to the end and writes its reports
 * into the folder of the profile property IntegrationTest.resultDir (emptied first).
 */
public class IntegrationTestReportTest extends StandInNeCraftTest {

    public IntegrationTestReportTest(String name) {
        super(name);
    }

    private static JButton button(Container c, String text) {
        Component[] children = c.getComponents();
        for (int i = 0; i < children.length; i++) {
            if (children[i] instanceof JButton && text.equals(((JButton) children[i]).getText())) {
                return (JButton) children[i];
            }
            if (children[i] instanceof Container) {
                JButton found = button((Container) children[i], text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public void testWritesTheReportsOfTheNe() throws Exception {
        if (TranslationManager.getInstance() == null) {
            TranslationManager.create(Locale.ENGLISH);
        }
        // the craft made the resource service (BSUtil) without images
        Env.getInstance().set("resources.images", new File("../res/images").getAbsolutePath());
        ResourceService.getInstance().addResource(ImageResource.ID, new ImageResource());
        File dir = new File(ApplicationRunner.getCurrentProfile().getProperty("IntegrationTest.resultDir"));
        File stale = new File(dir, "stale.txt");
        dir.mkdirs();
        stale.createNewFile();

        Env.getInstance().set("EQUIPMENT.MOID", getEqRoot());
        // the context as the desktop's command "IntegrationTest.Run" finds it (PluginManager)
        ApplicationManager.create();
        ApplicationContext ctx = ApplicationManager.getInstance().getApplicationContext("IntegrationTest");
        IntegrationTest window = (IntegrationTest) ctx.instantiateApplication();
        window.initUI();
        JButton start = button(window.getContentPane(), "Start test");
        start.doClick();

        File tested = new File(dir, "AXXEDGE.testedAttributes.txt");
        long end = System.currentTimeMillis() + 120000;
        while (!(tested.exists() && start.getText().equals("Start test"))) {
            assertTrue("no report in " + dir, System.currentTimeMillis() < end);
            Thread.sleep(200);
        }
        assertFalse(stale.exists());
        String report = new String(Files.readAllBytes(tested.toPath()), "UTF-8");
        // one line per attribute tested: MOID[class,oid,rid]=attribute; the root's own attributes
        // come last (a walk that stopped early has none)
        assertTrue(report, report.contains("," + getRID() + "]=Id"));
        assertTrue(report, report.contains(getEqRoot() + "=NativeName"));
    }
}
