package no.dravivio.client.gui.template;

/**
 * Adding and deleting items in the active part of a window (Add and Delete actions).
 */
public interface IEditOperations {

    void add();

    void delete();
}
