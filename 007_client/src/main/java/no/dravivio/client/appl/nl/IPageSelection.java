package no.dravivio.client.appl.nl;

/**
 * A window of pages that reacts when the user selects a page.
 */
public interface IPageSelection {
    /**
     * @param page the name of the selected page
     */
    void pageSelected(String page);
}
