package no.dravivio.client.appl.launcher;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;

import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.ApplicationManager;
import no.dravivio.client.gui.ContentFolder;
import no.dravivio.client.gui.template.ContentWindow;
import no.dravivio.common.PluginContainer;
import no.dravivio.common.PluginManager;

/**
 * Launches the applications of the client: a link for each application context found (plugin
 * container "applications"); a link runs its application.
 */
public class Launcher extends ContentWindow {
    private static final long serialVersionUID = 1L;

    public void initUI() {
        initUI(LauncherApplicationContext.ACTIONS);
        setTitle("Launcher");
        ContentFolder folder = new ContentFolder("Applications");
        addFolder(folder);
        for (Iterator i = getApplicationNames().iterator(); i.hasNext();) {
            final String name = (String) i.next();
            folder.addItem(new AbstractAction(name) {
                private static final long serialVersionUID = 1L;

                public void actionPerformed(ActionEvent e) {
                    ApplicationManager.getInstance().runApplication(name, name, null);
                }
            });
        }
        setSize(300, 450);
    }

    /**
     * @return the names of the applications, sorted
     */
    public static List getApplicationNames() {
        List names = new ArrayList();
        PluginContainer container = PluginManager.getInstance().getPluginContainer("applications");
        if (container != null) {
            for (Iterator i = container.getPlugins().iterator(); i.hasNext();) {
                Object o = i.next();
                if (o instanceof ApplicationContext && ((ApplicationContext) o).getApplicationClass() != null) {
                    names.add(((ApplicationContext) o).getName());
                }
            }
        }
        Collections.sort(names);
        return names;
    }
}
