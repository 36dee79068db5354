/*
 * Resource keys for map viewer labels, looked up through the resource service.
 */
package no.dravivio.client.appl.mapviewer;

public interface MapViewerConstants {
    public static final String STR_LAYERS = "$MapViewer.LAYERS";
    public static final String STR_BACKGROUND = "$MapViewer.BACKGROUND";
}
