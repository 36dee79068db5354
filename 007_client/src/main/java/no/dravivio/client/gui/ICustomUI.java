package no.dravivio.client.gui;

/**
 * A window shown as one page among others (e.g. a view of the browser) that wants to know when
 * it is about to be hidden.
 */
public interface ICustomUI
{
    void pageWillBecomeInvisible();
}
