package no.dravivio.client.gui.template.fabric;

/**
 * A window editing the objects of a fabric (such as the links of the link manager) from a list
 * of free items (such as free ports).
 */
public interface IFabricWindow {

    /**
     * @return the free items selected (tree nodes)
     */
    Object[] getSelectedFreeObjects();

    /**
     * Updates the free list after an item was taken or freed.
     */
    void synchronizeFreeList(ItemEvent e);
}
