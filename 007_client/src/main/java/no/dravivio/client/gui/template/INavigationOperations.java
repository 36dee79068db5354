package no.dravivio.client.gui.template;

/**
 * Moving in the navigation history of a window (Back, Forward and Home actions).
 */
public interface INavigationOperations {

    void back();

    void forward();

    void home();
}
