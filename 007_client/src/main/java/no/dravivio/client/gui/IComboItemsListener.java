package no.dravivio.client.gui;

/**
 * Told about the editing of the items of a {@link ComboItemsToolbar}.
 */
public interface IComboItemsListener
{
    void initNew();

    /**
     * A new item was named; returns the item object to keep for it.
     */
    Object newItem(String name);

    void renameItem(String oldName, String newName);

    void deletedItem(Object item);

    void selectedItem(Object item);
}
