package no.dravivio.client.gui.template;

/**
 * Filtering the rows a window shows (Filter action).
 */
public interface IFilterOperations {

    void filter();
}
