package no.dravivio.client.gui.template;

/**
 * Writing the changes of a window to the management system (Commit action).
 */
public interface IDbOperations {

    void save();
}
