package no.dravivio.client.gui.map;

import com.loox.jloox.LxAbstractGeneralPath;
import com.loox.jloox.LxAbstractView;
import com.loox.jloox.LxContainer;

import java.awt.Paint;

/**
 * This class is used to create a polyline object in a AxxMap.
 */

public class MapPolyline extends LxAbstractGeneralPath {

    /**
     * Constructs a new MapPolyline.
     */
    public MapPolyline() {
        // Delegates so that the default constructor also yields an open, unfilled line.
        this(null);
    }

    /**
     * Constructs a new MapPolyline.
     *
     * @param container the LxContainer where the object will be added.
     */
    public MapPolyline(LxContainer container) {
        super(container);
        // Goes through super because the overrides below ignore every call. This is the only place
        // in the class where paint and closed state get set.
        super.setPaint(null);
        super.setClosed(false);
    }

    // A polyline always stays open.
    public void setClosed(boolean b) {
    }

    // A polyline is never filled.
    public void setPaint(Paint p) {
    }

    /**
     * @see com.loox.jloox.LxAbstractGeneralPath#createInteractively(java.lang.Class,
     * LxAbstractView)
     */
    public static void createInteractively(LxAbstractView view) {
        LxAbstractGeneralPath.createInteractively(MapPolyline.class, view);
    }

}
