package no.dravivio.client.gui.template;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import no.dravivio.client.gui.addressing.Address;
import no.dravivio.client.util.UserMgtUtil;
import no.dravivio.common.Env;
import no.dravivio.common.Logger;

/**
 * The Favorites menu of an addressable window: "Add to favorites" keeps the address the window
 * shows, and choosing a kept address shows it again. The addresses are kept in the user's
 * configuration (<code>&lt;class&gt;.favorites.xml</code>).
 */
public class FavoritesMenu extends JMenu {

    private static final long serialVersionUID = 1L;

    private static final String LIST = "favorites";
    private static final String ADDRESS = "address";

    private CommonWindow owner;
    private List<String> addresses = new ArrayList<String>();

    public FavoritesMenu(CommonWindow owner) {
        super("Favorites");
        setName("FAVORITES");
        this.owner = owner;
        load();
    }

    private String configName() {
        return owner.getClass().getName() + ".favorites.xml";
    }

    private void load() {
        Env env = new Env();
        try {
            UserMgtUtil.getInstance().getUserConfig(configName(), env);
        } catch (Throwable t) {
            Logger.getLogger().debug("No favorites stored", t);
        }
        ArrayList list = env.getList(LIST);
        if (list != null) {
            for (Iterator i = list.iterator(); i.hasNext();) {
                Object o = i.next();
                String a = o instanceof Env ? ((Env) o).getString(ADDRESS) : String.valueOf(o);
                if (a != null && !addresses.contains(a)) {
                    addresses.add(a);
                }
            }
        }
        update();
    }

    private void store() {
        Env env = new Env();
        ArrayList list = new ArrayList();
        for (Iterator<String> i = addresses.iterator(); i.hasNext();) {
            Env item = new Env();
            item.set(ADDRESS, i.next());
            list.add(item);
        }
        env.set(LIST, list);
        try {
            UserMgtUtil.getInstance().setUserConfig(configName(), env);
        } catch (Throwable t) {
            Logger.getLogger().warn("Unable to store the favorites", t);
        }
    }

    /**
     * Keeps the address the window shows now.
     */
    public void addCurrent() {
        Address a = owner.getAddress();
        if (a != null && !addresses.contains(a.toString())) {
            addresses.add(a.toString());
            store();
            update();
        }
    }

    private void update() {
        removeAll();
        JMenuItem add = new JMenuItem("Add to favorites");
        add.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                addCurrent();
            }
        });
        add(add);
        if (!addresses.isEmpty()) {
            addSeparator();
        }
        for (Iterator<String> i = addresses.iterator(); i.hasNext();) {
            final String a = i.next();
            JMenuItem item = new JMenuItem(a);
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    owner.handleAddress(new Address(a));
                }
            });
            add(item);
        }
    }
}
