package no.dravivio.client.appl.dbbrowser;

import javax.swing.DefaultListModel;

import no.dravivio.common.ResourceDescriptor;

/**
 * The entries of the DB browser list: the ResourceDescriptors of a directory's listing (or, in
 * the publishing wizard, names of local files).
 */
public class DBbrowserViewListModel extends DefaultListModel {

    private static final long serialVersionUID = 1L;

    /**
     * The index of the entry with a name (a descriptor's name or a value's text), or -1.
     */
    public int indexOfName(String name) {
        for (int i = 0; i < getSize(); i++) {
            Object o = getElementAt(i);
            String n = (o instanceof ResourceDescriptor) ? ((ResourceDescriptor) o).getName() : String.valueOf(o);
            if (n.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Replaces an entry, e.g. after a rename.
     */
    public void replace(Object oldValue, Object newValue) {
        int i = indexOf(oldValue);
        if (i >= 0) {
            setElementAt(newValue, i);
        }
    }
}
