package no.dravivio.client.gui.template;

/**
 * Starting a new document (New action).
 */
public interface IDocumentOperations {

    void newaction();
}
