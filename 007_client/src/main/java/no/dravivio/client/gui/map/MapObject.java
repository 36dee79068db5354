package no.dravivio.client.gui.map;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.loox.jloox.LxComponent;

import no.dravivio.common.Logger;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;

/**
 * What a map knows about one of its components beyond its drawing: the managed object it stands
 * for, hyperlink, tool tip, popup menu, feature, the data event it subscribes to and the behavior
 * on data changes. Stored in the map document as an element
 *
 * <pre>
 * &lt;object id="name" hyperlink=".." tooltip=".." menu=".." feature=".." dynamiclinks="true"&gt;
 *   &lt;sourceevent enable="true" type="ALARM|AVC|AVAILABILITY|PROTECTION"&gt;
 *     &lt;source class=".." oid=".." rid=".." id="attribute" aggregationtype="OBJECT|ME|..."/&gt;
 *   &lt;/sourceevent&gt;
 *   &lt;behavior name="Change foreground color" scheme="Standard Alarm Coloring"/&gt;
 * &lt;/object&gt;
 * </pre>
 *
 * The object's MOID is that of the source. The map service resolves %...% variables in the
 * source attributes before the client reads the document.
 */
public class MapObject {
    /** The menu placeholder for the popup menu of the object's managed object class. */
    public static final String DEFAULT_MENU = "%DEFAULT_MENU%";

    private String name;
    private LxComponent component;
    private MapModel model;
    private String hyperlink;
    private String tooltip;
    private String menu;
    private String feature;
    private MOID moid;
    private boolean dynamicLinksEnabled = false;
    private IBehavior behavior;
    private final DataEvent dataEvent = new DataEvent();

    /**
     * The data event a map object subscribes to: its type, the source (class, object and
     * resource id of a managed object, and the attribute for AVC events) and the alarm
     * aggregation.
     */
    public static class DataEvent {
        public static final String[] TYPES = {"NONE", "ALARM", "AVC", "AVAILABILITY", "PROTECTION"};
        public static final String[] AGGREGATIONS = {"OBJECT", "ME", "DEFINED", "TOPOLOGYLINK", "TOPOLOGYTRUNK",
            "DOMAIN"};

        private boolean enabled = false;
        private String type = "NONE";
        private String className, oid, rid, attribute;
        private String aggregation = "OBJECT";

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getAggregation() {
            return aggregation;
        }

        public void setAggregation(String aggregation) {
            this.aggregation = aggregation;
        }

        public String getAttribute() {
            return attribute;
        }

        public void setAttribute(String attribute) {
            this.attribute = attribute;
        }

        /** Sets the source from a MOID; null clears it. */
        public void setSource(MOID moid) {
            if (moid == null) {
                className = oid = rid = null;
            } else {
                className = moid.getClassname();
                oid = moid.getObjectId() == null ? "" : moid.getObjectId().toString();
                rid = moid.getResourceId() == null ? "" : moid.getResourceId().toString();
            }
        }

        /** The source's MOID, or null when no class is given. */
        public MOID getSource() {
            if (className == null || className.length() == 0) {
                return null;
            }
            return new MOID(className, oid == null ? "" : oid, new RID(rid == null ? "" : rid));
        }

        void read(Element e) {
            enabled = "true".equals(e.getAttribute("enable"));
            type = e.getAttribute("type").length() > 0 ? e.getAttribute("type") : "NONE";
            NodeList sources = e.getElementsByTagName("source");
            if (sources.getLength() > 0) {
                Element s = (Element) sources.item(0);
                className = s.getAttribute("class");
                oid = s.getAttribute("oid");
                rid = s.getAttribute("rid");
                attribute = s.getAttribute("id").length() > 0 ? s.getAttribute("id") : null;
                if (s.getAttribute("aggregationtype").length() > 0) {
                    aggregation = s.getAttribute("aggregationtype");
                }
            }
        }

        Element write(Document doc) {
            Element e = doc.createElement("sourceevent");
            e.setAttribute("enable", Boolean.toString(enabled));
            e.setAttribute("type", type);
            if (className != null) {
                Element s = doc.createElement("source");
                s.setAttribute("class", className);
                s.setAttribute("oid", oid == null ? "" : oid);
                s.setAttribute("rid", rid == null ? "" : rid);
                if (attribute != null) {
                    s.setAttribute("id", attribute);
                }
                s.setAttribute("aggregationtype", aggregation);
                e.appendChild(s);
            }
            return e;
        }
    }

    /**
     * An object for a component; it takes the component's name.
     */
    public MapObject(LxComponent component) {
        this.component = component;
        this.name = component.getName();
    }

    /**
     * An object for the component of the given name (found in the model's graph when needed).
     */
    public MapObject(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Renames the object and its component. */
    public void setName(String name) {
        this.name = name;
        LxComponent c = getComponent();
        if (c != null) {
            c.setName(name);
        }
    }

    /** The component, looked up by name in the model's graph when not known yet. */
    public LxComponent getComponent() {
        if (component == null && model != null && model.getGraph() != null && name != null) {
            component = model.getGraph().getComponent(name);
        }
        return component;
    }

    public void setComponent(LxComponent component) {
        this.component = component;
    }

    void setModel(MapModel model) {
        this.model = model;
    }

    public String getHyperlink() {
        return hyperlink;
    }

    public void setHyperlink(String hyperlink) {
        this.hyperlink = hyperlink;
    }

    public String getTooltip() {
        return tooltip;
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }

    public String getMenu() {
        return menu;
    }

    public void setMenu(String menu) {
        this.menu = menu;
    }

    public String getFeature() {
        return feature;
    }

    public void setFeature(String feature) {
        this.feature = feature;
    }

    /** The managed object shown: the one set, else the data event's source. */
    public MOID getMOID() {
        return moid != null ? moid : dataEvent.getSource();
    }

    public void setMOID(MOID moid) {
        this.moid = moid;
    }

    public boolean isDynamicLinksEnabled() {
        return dynamicLinksEnabled;
    }

    public void setDynamicLinksEnabled(boolean enabled) {
        dynamicLinksEnabled = enabled;
    }

    public IBehavior getBehavior() {
        return behavior;
    }

    public void setBehavior(IBehavior behavior) {
        this.behavior = behavior;
    }

    public DataEvent getDataEvent() {
        return dataEvent;
    }

    /**
     * The popup menu: the resource menu named by the menu id, or for {@link #DEFAULT_MENU} the
     * menu of the managed object's class; null when there is none.
     */
    public JPopupMenu getPopupMenu() {
        String id = menu;
        if (DEFAULT_MENU.equals(id)) {
            MOID m = getMOID();
            id = m != null ? m.getClassname() : null;
        }
        if (id == null || id.length() == 0) {
            return null;
        }
        JMenu jmenu = ResourceService.getInstance().getMenuByParentID(id);
        return jmenu != null ? jmenu.getPopupMenu() : null;
    }

    /**
     * Reads an object from its element of the map document.
     */
    public static MapObject createFromDOM(Element e) {
        MapObject o = new MapObject(e.getAttribute("id"));
        o.hyperlink = attr(e, "hyperlink");
        o.tooltip = attr(e, "tooltip");
        o.menu = attr(e, "menu");
        o.feature = attr(e, "feature");
        o.dynamicLinksEnabled = "true".equals(e.getAttribute("dynamiclinks"));
        NodeList events = e.getElementsByTagName("sourceevent");
        if (events.getLength() > 0) {
            o.dataEvent.read((Element) events.item(0));
        }
        NodeList behaviors = e.getElementsByTagName("behavior");
        if (behaviors.getLength() > 0) {
            Element b = (Element) behaviors.item(0);
            o.behavior = new ColorBehavior(b.getAttribute("name"), b.getAttribute("scheme"));
        }
        String m = attr(e, "moid");
        if (m != null) {
            try {
                o.moid = MOID.createMOID(m);
            } catch (RuntimeException ex) {
                Logger.getLogger().warn("Bad MOID of map object " + o.name + ": " + m);
            }
        }
        return o;
    }

    private static String attr(Element e, String name) {
        String v = e.getAttribute(name);
        return v.length() == 0 ? null : v;
    }

    /**
     * Writes the object as an element of the map document.
     */
    public Element toDOM(Document doc) {
        Element e = doc.createElement("object");
        e.setAttribute("id", name);
        set(e, "hyperlink", hyperlink);
        set(e, "tooltip", tooltip);
        set(e, "menu", menu);
        set(e, "feature", feature);
        if (moid != null) {
            e.setAttribute("moid", moid.toString());
        }
        if (dynamicLinksEnabled) {
            e.setAttribute("dynamiclinks", "true");
        }
        e.appendChild(dataEvent.write(doc));
        if (behavior instanceof ColorBehavior) {
            Element b = doc.createElement("behavior");
            b.setAttribute("name", behavior.getName());
            b.setAttribute("scheme", ((ColorBehavior) behavior).getScheme());
            e.appendChild(b);
        }
        return e;
    }

    private static void set(Element e, String name, String value) {
        if (value != null) {
            e.setAttribute(name, value);
        }
    }

    public String toString() {
        return name;
    }
}
