package no.dravivio.client.appl.nl;

import java.util.ArrayList;

import javax.swing.AbstractListModel;
import javax.swing.MutableComboBoxModel;

import no.dravivio.common.ICallback;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;

/**
 * Domain/NE Combobox Model
 * 
 */
public class DomainNeComboBoxModel extends AbstractListModel implements MutableComboBoxModel,
        DomainNeModelListener {

    private static final long serialVersionUID = 646312914777594819L;

    ArrayList items = new ArrayList();

    DomainNeTreeModel treeModel;

    Object selectedItem;

    ICallback reselectListener;

    public DomainNeComboBoxModel() {
        this(null);
    }

    public DomainNeComboBoxModel(String[] equipmentTypes) {
        this(equipmentTypes, true);
    }

    public DomainNeComboBoxModel(String[] equipmentTypes, boolean remoteModulesAccepted) {
        treeModel = new DomainNeTreeModel(equipmentTypes, remoteModulesAccepted);
        treeModel.addListener(this);
    }

    /** This listener will be called, on certain conditions, to trigger re-selection */
    public void setReselectListener(ICallback cb) {
        reselectListener = cb;
    }

    /**
     * @see javax.swing.MutableComboBoxModel#removeElementAt(int)
     */
    public void removeElementAt(int index) {
        // Not able to remove top-level items
    }

    /**
     * @see javax.swing.MutableComboBoxModel#addElement(java.lang.Object)
     */
    public void addElement(Object obj) {
        int ofs = items.size();
        items.add(obj);
        fireIntervalAdded(this, ofs, ofs);
    }

    /**
     * @see javax.swing.MutableComboBoxModel#removeElement(java.lang.Object)
     */
    public void removeElement(Object obj) {
        int pos = -1;
        for (int i = 0; i < items.size(); i++) {
            // Matches by identity to find the event index; an unknown object is ignored.
            if (items.get(i) == obj) {
                pos = i;
                break;
            }
        }

        if (pos != -1) {
            items.remove(obj);
            fireIntervalRemoved(this, pos, pos);
        }
    }

    /**
     * @see javax.swing.MutableComboBoxModel#insertElementAt(java.lang.Object, int)
     */
    public void insertElementAt(Object obj, int index) {
        // The index is within the extra items, 0 to their count; tree entries shift down by one.
        items.add(index, obj);
        fireIntervalAdded(this, index, index);
    }

    /**
     * @see javax.swing.MutableComboBoxModel#getSelectedItem()
     */
    public Object getSelectedItem() {
        return selectedItem;
    }

    /** Returns the currently selected Network Element's MOID */
    public MOID getSelectedNeMoid() {
        if (selectedItem instanceof DomainNeNode) {
            return ((DomainNeNode) selectedItem).getMoid();
        } else {
            return null;
        }
    }

    /**
     * @see javax.swing.MutableComboBoxModel#setSelectedItem(java.lang.Object)
     */
    public void setSelectedItem(Object anItem) {
        this.selectedItem = anItem;
        fireContentsChanged(this, -1, -1);
    }

    /**
     * @see javax.swing.ListModel#getSize()
     */
    public int getSize() {
        return treeModel.getSize() + items.size();
    }

    /**
     * @see javax.swing.ListModel#getElementAt(int)
     */
    public Object getElementAt(int index) {
        // First items, then tree items
        int ofs = items.size();
        if (index < ofs) {
            return items.get(index);
        } else {
            return treeModel.getElementAt(index - ofs);
        }
    }

    public void modelAdd(int pos, Object object) {
        int ofs = items.size();
        // Tree positions are shifted by the number of extra items, e.g. with 2 items, tree
        // position 0 is list index 2.
        fireIntervalAdded(this, pos + ofs, pos + ofs);

        // getSize of 1 means this is the only element, so it is selected automatically. Otherwise
        // the object is cast to DomainNeNode, and other types throw.
        if (getSize() == 1 && selectedItem == null && object != null) {
            // No selection/reselection for now, just select the first item
            setSelectedItem(object);
        } else {
            // Re-select a Domain which got a NE added in the lower hierarchy
            checkReselection(object, ((DomainNeNode) object).getParent());
        }
    }

    /*
     * If resources under the parent domain have changed, let the selected domain be updated and
     * re-selected
     */
    private void checkReselection(Object object, Object p) {
        if (selectedItem != null && object != null && selectedItem instanceof DomainNeNode) {
            DomainNeNode node = (DomainNeNode) selectedItem;
            if (treeModel.isDomain(node.getMoid())) {
                // A domain is currently selected. Check if the added NE is connected to the
                // selected domain (or below)
                DomainNeNode parent = (DomainNeNode) p;
                // Only the parent and grandparent are compared; a change deeper below the selected
                // domain triggers no reselection.
                if (parent != null) {
                    // The parent domain is the selected one
                    if (parent.getMoid() != null && parent.getMoid().equals(node.getMoid())) {
                        // Setting the same item changes nothing in the model; only the listener
                        // refreshes the view.
                        setSelectedItem(selectedItem);
                        if (reselectListener != null) {
                            reselectListener.call(selectedItem);
                        }
                    } else {
                        // Check the grand-parent also
                        parent = (DomainNeNode) parent.getParent();
                        if (parent != null && parent.getMoid() != null
                                && parent.getMoid().equals(node.getMoid())) {
                            setSelectedItem(selectedItem);
                            if (reselectListener != null) {
                                reselectListener.call(selectedItem);
                            }
                        }
                    }
                }
            }
        }
    }

    public void modelRemove(int pos, Object object, Object prevParent) {
        int ofs = items.size();

        if (object == selectedItem) {
            // The selected item was removed, select the previous item (the next one at the top)
            setSelectedItem(getSize() == 0 ? null : getElementAt(Math.max(pos - 1 + ofs, 0)));
        } else {
            // Re-select a Domain which got its NE removed from the lower hierarchy
            checkReselection(object, prevParent);
        }

        // Fired after the selection is updated, with the same offset as in modelAdd.
        fireIntervalRemoved(this, pos + ofs, pos + ofs);
    }

    public MOIDList getNEList(DomainNeNode node) {
        return treeModel.getNEList(node);
    }

    public DomainNeNode findNe(MOID moid) {
        return treeModel.findNe(moid);
    }

    public void cleanUp() {
        // Detaches before cleaning up the tree model so no more add or remove events reach this
        // model.
        treeModel.removeListener(this);
        treeModel.cleanUp();
    }

    public DomainNeTreeModel getTreeModel() {
        return treeModel;
    }
}
