package no.dravivio.client.appl.mapdesigner.objectbrowser;

import javax.swing.tree.DefaultMutableTreeNode;

import no.dravivio.client.gui.map.layer.MapLayers;

/**
 * A layer of a map in the object browser: its name and whether the map shows it.
 */
public class LayerTreeNode extends DefaultMutableTreeNode {
    private static final long serialVersionUID = 1L;

    private final MapLayers layers;
    private final int layer;

    public LayerTreeNode(MapLayers layers, int layer) {
        this.layers = layers;
        this.layer = layer;
    }

    public int getLayer() {
        return layer;
    }

    public String getLayerName() {
        return layers.getLayerName(layer);
    }

    public void setLayerName(String name) {
        layers.setLayerName(layer, name);
    }

    public boolean isVisible() {
        return layers.isVisible(layer);
    }

    public void setVisible(boolean visible) {
        layers.setVisible(layer, visible);
    }

    public String toString() {
        return getLayerName();
    }
}
