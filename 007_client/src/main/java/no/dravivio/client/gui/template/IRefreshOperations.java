package no.dravivio.client.gui.template;

/**
 * Reloading the data a window shows (Refresh action).
 */
public interface IRefreshOperations {

    void refresh();
}
