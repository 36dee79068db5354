/*
 * Shows a dialog with a group toolbar at the top and an add/remove panel in the centre, both
 * filled from an NE group combo box. setNeSource() copies every domain from that source into the
 * toolbar and every NE into the panel. Groups created in the toolbar are tracked in a map keyed by
 * name, each holding a new plain Object, and are dropped again when the toolbar reports a
 * deletion. Components are laid out by initUI().
 */
package no.dravivio.client.appl.nl;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import no.dravivio.client.gui.AddRemovePanel;
import no.dravivio.client.gui.ComboItemsToolbar;
import no.dravivio.client.gui.DialogWindow;
import no.dravivio.client.gui.IComboItemsListener;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.im.common.Domain;
import no.dravivio.mgt.MOID;

/**
 * Dialog for configuring NE groups.
 */
public class ConfigureNEGroupsDialog extends DialogWindow implements IComboItemsListener {
    private HashMap groups = new HashMap();

    private ComboItemsToolbar toolbar = new ComboItemsToolbar("Groups", this);

    private AddRemovePanel arp = new AddRemovePanel();

    private boolean init = false;

    private NeGroupComboBox comboData;

    public ConfigureNEGroupsDialog() {
    }

    @Override
    public void initUI() {
        // The flag makes repeated initUI() calls do nothing, so the toolbar and panel are not
        // added twice.
        if (!init) {
            init = true;
            setCaptionIcon(ResourceService.getInstance().getImage("MultiNE.gif"));

            setLayout(new BorderLayout());
            add(toolbar, BorderLayout.NORTH);

            add(arp, BorderLayout.CENTER);
            setTitle("Configure NE Groups");
            setSize(400, 400);

            setInsets(new Insets(0, 0, 10, 0));
            arp.setRenderer(new GUIMOIDCellRenderer());
        }
    }

    /**
     * The source must be non-null. Its domain list must hold Domain objects and its NE list MOID
     * objects, or the casts below throw.
     */
    public void setNeSource(NeGroupComboBox comboData) {
        this.comboData = comboData;
        initCombo();
        initLists();
    }

    private void initCombo() {
        ArrayList list = comboData.getAllDomains();
        Iterator i = list.iterator();
        while (i.hasNext()) {
            Domain d = (Domain) i.next();
            toolbar.addItem(d);
        }
    }

    private void initLists() {
        ArrayList list = comboData.getAllNes();
        Iterator i = list.iterator();
        while (i.hasNext()) {
            MOID ne = (MOID) i.next();
            arp.addFromNode(ne);
        }
    }

    public void selectedItem(Object item) {
    }

    public void initNew() {
    }

    /**
     * Stores a new plain Object under the typed name. Reusing a name replaces the earlier entry.
     */
    public Object newItem(String item) {
        Object group = new Object();
        groups.put(item, group);
        return group;
    }

    public void renameItem(String oldItem, String newItem) {
    }

    /**
     * The lookup uses the item's toString(), so it removes an entry only if that text equals the
     * name given to newItem(). A null item throws.
     */
    public void deletedItem(Object item) {
        groups.remove(item.toString());
    }
}
