package no.dravivio.client.gui.map;

import no.dravivio.common.IContextProvider;
import no.dravivio.mgt.MOID;

/**
 * The context of the map object under the mouse (or whose menu is open), for commands such as
 * "%selected.moid%": "moid", "name", "hyperlink", "tooltip", "class" and "ne" (the class and
 * the object id of the MOID).
 */
public class MapContext implements IContextProvider {
    private MapObject object;

    public MapObject getObject() {
        return object;
    }

    public void setObject(MapObject object) {
        this.object = object;
    }

    public String getContext(String id) {
        if (object == null) {
            return null;
        }
        MOID moid = object.getMOID();
        if (id.equals("moid")) {
            return moid != null ? moid.toString() : null;
        } else if (id.equals("name")) {
            return object.getName();
        } else if (id.equals("hyperlink")) {
            return object.getHyperlink();
        } else if (id.equals("tooltip")) {
            return object.getTooltip();
        } else if (id.equals("class")) {
            return moid != null ? moid.getClassname() : null;
        } else if (id.equals("ne") || id.equals("oid")) {
            return moid != null && moid.getObjectId() != null ? moid.getObjectId().toString() : null;
        }
        return null;
    }
}
