package no.dravivio.client.gui.template;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import no.dravivio.client.util.UserMgtUtil;
import no.dravivio.common.Env;
import no.dravivio.common.Logger;

/**
 * The File menu entry listing the documents a window opened last, newest first; choosing one
 * opens it again. The list is kept per window class in the user's configuration
 * (<code>&lt;class&gt;.recent.xml</code>) by saveMenu and read back by loadMenu.
 */
public class RecentMenu extends JMenu {

    private static final long serialVersionUID = 1L;

    /** Number of documents kept. */
    public static final int MAX = 8;

    private static final String LIST = "recent";
    private static final String LOCATION = "location";

    private CommonWindow owner;
    private List<String> locations = new ArrayList<String>();

    public RecentMenu(CommonWindow owner) {
        super("Recent");
        setName("RECENT");
        this.owner = owner;
        update();
    }

    /**
     * Puts the document first; a document already listed moves to the top.
     */
    public void addLocation(String location) {
        if (location == null) {
            return;
        }
        locations.remove(location);
        locations.add(0, location);
        while (locations.size() > MAX) {
            locations.remove(locations.size() - 1);
        }
        update();
    }

    public List<String> getLocations() {
        return new ArrayList<String>(locations);
    }

    private String configName() {
        return owner.getClass().getName() + ".recent.xml";
    }

    /**
     * Stores the list in the user's configuration.
     */
    public void saveMenu() {
        Env env = new Env();
        ArrayList list = new ArrayList();
        for (Iterator<String> i = locations.iterator(); i.hasNext();) {
            Env item = new Env();
            item.set(LOCATION, i.next());
            list.add(item);
        }
        env.set(LIST, list);
        try {
            UserMgtUtil.getInstance().setUserConfig(configName(), env);
        } catch (Throwable t) {
            Logger.getLogger().warn("Unable to store the recent documents", t);
        }
    }

    /**
     * Reads the list from the user's configuration.
     */
    public void loadMenu() {
        Env env = new Env();
        try {
            UserMgtUtil.getInstance().getUserConfig(configName(), env);
        } catch (Throwable t) {
            Logger.getLogger().warn("Unable to read the recent documents", t);
        }
        ArrayList list = env.getList(LIST);
        locations.clear();
        if (list != null) {
            for (Iterator i = list.iterator(); i.hasNext();) {
                Object o = i.next();
                String loc = o instanceof Env ? ((Env) o).getString(LOCATION) : String.valueOf(o);
                if (loc != null && !locations.contains(loc) && locations.size() < MAX) {
                    locations.add(loc);
                }
            }
        }
        update();
    }

    private void update() {
        removeAll();
        int n = 1;
        for (Iterator<String> i = locations.iterator(); i.hasNext(); n++) {
            final String loc = i.next();
            JMenuItem item = new JMenuItem(n + " " + new File(loc).getName());
            item.setToolTipText(loc);
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    try {
                        owner.open(loc);
                    } catch (Throwable t) {
                        owner.showExceptionDialog("Unable to open " + loc, t);
                    }
                }
            });
            add(item);
        }
        setEnabled(!locations.isEmpty());
    }
}
