package no.dravivio.client.gui.map;

import com.loox.jloox.LxAbstractLink;
import com.loox.jloox.LxHandle;

/**
 * A link drawn between two map objects, of the topology link type given by the map service.
 */
public class MapLink extends LxAbstractLink {
    private int type = 0;

    public MapLink() {
        super();
    }

    public MapLink(LxHandle start, LxHandle end) {
        super(start, end);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    protected void writeAttributes(java.util.Map<String, String> a) {
        super.writeAttributes(a);
        a.put("type", Integer.toString(type));
    }

    protected void readAttributes(java.util.Map<String, String> a) {
        super.readAttributes(a);
        String t = a.get("type");
        type = t == null ? 0 : Integer.parseInt(t);
    }
}
