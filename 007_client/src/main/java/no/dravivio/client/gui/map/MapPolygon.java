package no.dravivio.client.gui.map;

import com.loox.jloox.LxAbstractGeneralPath;
import com.loox.jloox.LxAbstractView;
import com.loox.jloox.LxContainer;

/**
 * This class is used to create a polygon object in a AxxMap.
 */

public class MapPolygon extends LxAbstractGeneralPath {

    /**
     * Constructs a new MapPolygon.
     */
    public MapPolygon() {
        // Delegates so that the default constructor also drops the default double-click behaviour.
        this(null);
    }

    /**
     * Constructs a new MapPolygon.
     *
     * @param container the LxContainer where the object will be added
     */
    public MapPolygon(LxContainer container) {
        super(container);
        removeDefaultDoubleClickBehavior();
    }

    /**
     * @see com.loox.jloox.LxAbstractGeneralPath#createInteractively(java.lang.Class,
     *      LxAbstractView)
     */
    public static void createInteractively(LxAbstractView view) {
        // Passing the class makes the interactively created element a MapPolygon.
        LxAbstractGeneralPath.createInteractively(MapPolygon.class, view);
    }

}
