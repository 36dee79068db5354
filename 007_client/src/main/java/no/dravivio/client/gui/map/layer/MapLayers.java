package no.dravivio.client.gui.map.layer;

import com.loox.jloox.LxLayers;

import no.dravivio.client.gui.map.AxxMap;

/**
 * The named layers of a map and which of them its view shows. The names are kept by the
 * graph; the shown layers by the view. New components go to the default layer.
 */
public class MapLayers {
    private final AxxMap map;
    private int defaultLayer = 0;

    public MapLayers(AxxMap map) {
        this.map = map;
    }

    /** The number of layers; a map without named layers has one. */
    public int getLayerCount() {
        return Math.max(1, map.getLayerCount());
    }

    public String getLayerName(int layer) {
        String name = map.getLayerName(layer);
        return name != null ? name : "Layer " + layer;
    }

    public void setLayerName(int layer, String name) {
        map.setLayerName(layer, name);
    }

    /** Adds a layer with the name; returns its number. */
    public int addLayer(String name) {
        int layer = getLayerCount();
        map.setLayerName(layer, name);
        return layer;
    }

    public boolean isVisible(int layer) {
        return map.getView().getLayers().isLayer(layer);
    }

    public void setVisible(int layer, boolean visible) {
        LxLayers shown = (LxLayers) map.getView().getLayers().clone();
        shown.setLayer(layer, visible);
        map.getView().setLayers(shown);
    }

    public int getDefaultLayer() {
        return defaultLayer;
    }

    public void setDefaultLayer(int layer) {
        defaultLayer = layer;
    }

    /** Back to one unnamed layer, all shown, layer 0 the default. */
    public void reset() {
        map.setLayerCount(0);
        map.getView().setLayers(new LxLayers(true));
        defaultLayer = 0;
    }

    /** Takes the layers a view shows. */
    public void setLayers(LxLayers shown) {
        map.getView().setLayers(shown != null ? (LxLayers) shown.clone() : new LxLayers(true));
    }
}
