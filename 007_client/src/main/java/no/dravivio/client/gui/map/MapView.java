package no.dravivio.client.gui.map;

import java.awt.event.MouseEvent;

import com.loox.jloox.LxAbstractView;
import com.loox.jloox.LxComponent;

import no.dravivio.client.gui.action.CommandManager;
import no.dravivio.mgt.MOID;

/**
 * The view of an {@link AxxMap}: zoomed in fixed levels, showing the tool tips of the map
 * objects, and firing an action event with the resolved hyperlink when a map object with a
 * hyperlink is clicked (outside edit mode).
 */
public class MapView extends LxAbstractView {
    /** Zoom factors of the zoom levels; level 3 is 100%. */
    public static final double[] ZOOM_LEVELS = {0.25, 0.5, 0.75, 1.0, 1.5, 2.0, 4.0};

    private static final String VIEW_ATTRIBUTES = "%VIEW_ATTRIBUTES%";

    /**
     * Switches between full editing and viewing only.
     */
    public void setEditable(boolean editable) {
        setEditMode(editable ? EDIT_FULL : EDIT_NONE);
    }

    public boolean isEditable() {
        return getEditMode() == EDIT_FULL;
    }

    /**
     * Zooms to a level of {@link #ZOOM_LEVELS} (clamped to the levels there are).
     */
    public void zoom(int level) {
        setZoomFactor(ZOOM_LEVELS[Math.max(0, Math.min(ZOOM_LEVELS.length - 1, level))]);
    }

    /** The zoom level nearest to a zoom factor. */
    public static int getZoomLevel(double factor) {
        int best = 0;
        for (int i = 1; i < ZOOM_LEVELS.length; i++) {
            if (Math.abs(ZOOM_LEVELS[i] - factor) < Math.abs(ZOOM_LEVELS[best] - factor)) {
                best = i;
            }
        }
        return best;
    }

    protected String getTooltipAt(int x, int y) {
        if (getGraph() instanceof AxxMap) {
            return ((AxxMap) getGraph()).getTooltipAt(x, y);
        }
        return null;
    }

    /**
     * "%VIEW_ATTRIBUTES%" opens the object's address; other hyperlinks have their %...%
     * contexts resolved against the map's context first.
     */
    protected void componentClicked(LxComponent comp, MouseEvent e) {
        if (!(getGraph() instanceof AxxMap)) {
            return;
        }
        AxxMap map = (AxxMap) getGraph();
        MapObject object = map.getHyperlinkAt(e.getX(), e.getY());
        if (object == null || object.getHyperlink() == null) {
            return;
        }
        String hyperlink = object.getHyperlink();
        MOID moid = object.getMOID();
        if (hyperlink.equals(VIEW_ATTRIBUTES)) {
            if (moid == null) {
                return;
            }
            hyperlink = "object://" + moid;
        } else {
            map.setContextObject(object);
            hyperlink = CommandManager.resolveContext(hyperlink, map.getContext());
        }
        fireActionPerformed(hyperlink);
    }
}
