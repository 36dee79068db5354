package no.dravivio.client.gui.map;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.loox.jloox.LxComponent;

import no.dravivio.mgt.MOID;

/**
 * The map objects of a map, found by name, by component or by managed object.
 */
public class MapModel {
    private final List<MapObject> objects = new ArrayList<MapObject>();
    private MapGraph graph;

    public MapModel(MapGraph graph) {
        this.graph = graph;
    }

    /**
     * Builds a model from the "object" elements of a map document (see {@link MapObject}).
     */
    public static MapModel createModelFromDOM(NodeList objects, MapGraph graph) {
        MapModel model = new MapModel(graph);
        for (int i = 0; i < objects.getLength(); i++) {
            model.add(MapObject.createFromDOM((Element) objects.item(i)));
        }
        return model;
    }

    /**
     * Appends an "object" element for each map object to the parent element.
     */
    public void writeToDOM(Document doc, Element parent) {
        for (MapObject o : objects) {
            if (o.getName() != null) {
                parent.appendChild(o.toDOM(doc));
            }
        }
    }

    public MapGraph getGraph() {
        return graph;
    }

    void setGraph(MapGraph graph) {
        this.graph = graph;
    }

    /** Adds an object (replacing one of the same component). */
    public void add(MapObject object) {
        LxComponent c = object.getComponent();
        if (c != null) {
            MapObject old = get(c);
            if (old != null) {
                objects.remove(old);
            }
        }
        object.setModel(this);
        objects.add(object);
    }

    /** The object of the name, or null. */
    public MapObject get(String name) {
        if (name == null) {
            return null;
        }
        for (MapObject o : objects) {
            if (name.equals(o.getName())) {
                return o;
            }
        }
        return null;
    }

    /** The object of the component, or null. */
    public MapObject get(LxComponent comp) {
        if (comp == null) {
            return null;
        }
        for (MapObject o : objects) {
            if (o.getComponent() == comp) {
                return o;
            }
        }
        return null;
    }

    /** The objects standing for the managed object (none gives an empty list). */
    public ArrayList<MapObject> get(MOID moid) {
        ArrayList<MapObject> list = new ArrayList<MapObject>();
        for (MapObject o : objects) {
            if (moid != null && moid.equals(o.getMOID())) {
                list.add(o);
            }
        }
        return list;
    }

    /** Removes the object of the component; returns it, or null when it had none. */
    public MapObject remove(LxComponent comp) {
        MapObject o = get(comp);
        if (o != null) {
            objects.remove(o);
        }
        return o;
    }

    public void remove(MapObject object) {
        objects.remove(object);
    }

    /** The objects, in the order added. */
    public Collection<MapObject> values() {
        return Collections.unmodifiableList(new ArrayList<MapObject>(objects));
    }

    public Iterator<MapObject> iterator() {
        return values().iterator();
    }

    public int size() {
        return objects.size();
    }
}
