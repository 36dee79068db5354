package no.dravivio.client.gui;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.io.File;
import java.util.Locale;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

import no.dravivio.common.Env;
import no.dravivio.common.lang.TranslationManager;
import no.dravivio.common.resource.ImageResource;
import no.dravivio.common.resource.ResourceService;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Merging the menus of an application into the desktop's menu bar.
 */
public class MenuMergerTest {

    @BeforeClass
    public static void resources() {
        TranslationManager.create(Locale.ENGLISH);
        Env.getInstance().set("resources.images", new File("../res/images").getAbsolutePath());
        ResourceService.create();
        ResourceService.getInstance().addResource(ImageResource.ID, new ImageResource());
    }

    private static String items(JMenu menu) {
        StringBuilder sb = new StringBuilder();
        Component[] c = menu.getMenuComponents();
        for (int i = 0; i < c.length; i++) {
            sb.append(i > 0 ? "," : "");
            sb.append(c[i] instanceof JMenuItem ? ((JMenuItem) c[i]).getText()
                    : c[i].getName() != null ? c[i].getName() : "-");
        }
        return sb.toString();
    }

    private static JSeparator separator(String name) {
        JSeparator s = new JPopupMenu.Separator();
        s.setName(name);
        return s;
    }

    @Test
    public void menusMergeAtTheirMergePointAndNewMenusGoBeforeHelp() {
        AxxMenuBar desktop = new AxxMenuBar("Menu", "Menu");
        AxxMenu file = new AxxMenu("File");
        file.add(new JMenuItem("Open"));
        file.getPopupMenu().add(separator("merge"));
        file.add(new JMenuItem("Close"));
        file.getPopupMenu().add(separator("merge.viewer"));
        file.add(new JMenuItem("Exit"));
        desktop.add(file);
        desktop.add(new AxxMenu("Help"));

        AxxMenuBar app = new AxxMenuBar("viewer.Menu", "viewer.Menu");
        AxxMenu appFile = new AxxMenu("File");
        appFile.add(new JMenuItem("Print"));
        app.add(appFile);
        app.add(new AxxMenu("Tools"));

        MenuMerger.getInstance().merge(app, "viewer", desktop);

        assertEquals("Open,merge,Close,Print,merge.viewer,Exit", items(file));
        assertEquals("File", desktop.getMenuBar().getMenu(0).getName());
        assertEquals("Tools", desktop.getMenuBar().getMenu(1).getName());
        assertEquals("Help", desktop.getMenuBar().getMenu(2).getName());

        // another application has no merge point of its own: its items go to the general one
        AxxMenuBar other = new AxxMenuBar("map.Menu", "map.Menu");
        AxxMenu otherFile = new AxxMenu("File");
        otherFile.add(new JMenuItem("Zoom"));
        other.add(otherFile);
        MenuMerger.getInstance().merge(other, "map", desktop);
        assertEquals("Open,Zoom,merge,Close,Print,merge.viewer,Exit", items(file));
    }

    @Test
    public void doubleLeadingAndTrailingSeparatorsAreRemoved() {
        AxxMenu menu = new AxxMenu("Edit");
        menu.addSeparator();
        menu.add(new JMenuItem("A"));
        menu.addSeparator();
        menu.addSeparator();
        menu.add(new JMenuItem("B"));
        menu.addSeparator();
        MenuMerger.getInstance().removeDoubleSeparators(menu);
        assertEquals("A,-,B", items(menu));
    }
}
