package no.dravivio.client.gui;

/**
 * Something shown at one of a list of zoom levels.
 */
public interface IZoomable
{
    /**
     * Selects the zoom level with the given index.
     */
    void zoom(int level);

    void zoomIn();

    void zoomOut();
}
