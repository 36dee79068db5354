package no.dravivio.client.gui.configuration.builderplugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Locale;

import javax.swing.JMenu;
import javax.swing.JSplitPane;

import no.dravivio.client.gui.AxxMenuBar;
import no.dravivio.client.gui.AxxMenuItem;
import no.dravivio.client.gui.ConfigurationReader;
import no.dravivio.client.gui.SplitPane;
import no.dravivio.client.gui.Statusbar;
import no.dravivio.client.gui.Toolbar;
import no.dravivio.common.Env;
import no.dravivio.common.lang.TranslationManager;
import no.dravivio.common.resource.ImageResource;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.common.resource.TemplateResource;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The desktop file of res/config as the desktop reads it.
 */
public class DesktopWindowBuilderTest {

    private static ResourceService rsv;

    @BeforeClass
    public static void readDesktop() {
        TranslationManager.create(Locale.ENGLISH);
        Env.getInstance().set("resources.images", new File("../res/images").getAbsolutePath());
        ResourceService.create();
        rsv = ResourceService.getInstance();
        rsv.addResource(ImageResource.ID, new ImageResource());
        rsv.addResource(TemplateResource.ID, new TemplateResource());
        new ConfigurationReader(new DesktopWindowBuilder()).parse("../res/config/AXXTMN.desktop.xml");
    }

    @Test
    public void desktopFileGivesSettingsBarsAndSplit() {
        Env settings = (Env) rsv.getResource("RepositoryObject", "AXXTMN");
        assertEquals("ManagementTree", settings.getString("focused"));

        AxxMenuBar menu = (AxxMenuBar) rsv.getResource("RepositoryObject", "standardmenubar");
        assertEquals("Menu", menu.getName());
        JMenu help = menu.getMenu("Help");
        assertNotNull(help);
        JMenu file = menu.getMenu("File");
        AxxMenuItem exit = (AxxMenuItem) file.getMenuComponent(file.getMenuComponentCount() - 1);
        assertEquals("System.Exit()", exit.getCommandAction().getActionString());
        assertEquals("Exit", exit.getText());
        // the merge point is there, hidden, for the menus of the applications
        assertEquals("merge", file.getMenuComponent(0).getName());

        assertTrue(rsv.getResource("RepositoryObject", "standardtoolbar") instanceof Toolbar);
        assertTrue(rsv.getResource("RepositoryObject", "standardstatusbar") instanceof Statusbar);
        SplitPane split = (SplitPane) rsv.getResource("RepositoryObject", "verticalsplit");
        assertEquals(JSplitPane.VERTICAL_SPLIT, split.getOrientation());
    }
}
