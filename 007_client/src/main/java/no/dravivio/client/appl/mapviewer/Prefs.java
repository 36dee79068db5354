package no.dravivio.client.appl.mapviewer;

import no.dravivio.client.gui.map.MapView;

/**
 * The scroll position and zoom level a map was left with, restored when it is read again.
 */
public class Prefs {
    /** Horizontal and vertical scroll bar values. */
    public int x, y;
    /** Zoom level of {@link MapView#ZOOM_LEVELS}. */
    public int zoom;

    /**
     * @param x horizontal scroll bar value
     * @param y vertical scroll bar value
     * @param zoomFactor the view's zoom factor (kept as the nearest zoom level)
     */
    public Prefs(int x, int y, double zoomFactor) {
        this.x = x;
        this.y = y;
        this.zoom = MapView.getZoomLevel(zoomFactor);
    }
}
