package no.dravivio.im.common.xc;

import java.util.Iterator;

import no.dravivio.common.expr.IWhere;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;

/**
 * Selects cross-connections. It is an attribute list of conditions: "Slot" and "Port" select the
 * cross-connections with any end (A, B or protection) on that port; the columns ASlot, APort,
 * BSlot, BPort, ProtectionSlot, ProtectionPort, Channel, Layer and Direction select by value;
 * other attributes are handed to the handlers that read them. getStatement gives the column
 * conditions as text, e.g. "(ASlot=3 AND APort=1 OR BSlot=3 AND BPort=1 OR ProtectionSlot=3 AND
 * ProtectionPort=1) AND Layer=1".
 */
public class XcWhere extends AttributeList implements IWhere {

    private static final long serialVersionUID = 1L;

    private static final String[] COLUMNS = {"ASlot", "APort", "BSlot", "BPort", "ProtectionSlot",
                                             "ProtectionPort", "Channel", "Layer", "Direction"};

    public XcWhere(AttributeList conditions) {
        super(conditions);
    }

    /**
     * The cross-connections of the port of a port info (its Id, Slot and Port), and of its layer
     * when it has one.
     */
    public XcWhere(PortInfo portInfo) {
        this(portInfo.getSlot().intValue(), portInfo.getPort().intValue());
        set("Id", portInfo.getPortId());
        Object layer = portInfo.getValue("Layer");
        if (layer != null) {
            set("Layer", layer);
        }
    }

    /**
     * The cross-connections of a port.
     */
    public XcWhere(int slot, int port) {
        set("Slot", Integer.valueOf(slot));
        set("Port", Integer.valueOf(port));
    }

    /**
     * The cross-connections of the port a port MOID names.
     */
    public XcWhere(MOID port) {
        Integer slot = PortInfo.getSlot(port);
        set("Slot", (slot == null) ? Integer.valueOf(0) : slot);
        set("Port", PortInfo.getPort(port));
    }

    public String getStatement() {
        StringBuffer sb = new StringBuffer();
        Integer slot = number(getValue("Slot"));
        Integer port = number(getValue("Port"));
        if (slot != null && port != null) {
            sb.append("(ASlot=").append(slot).append(" AND APort=").append(port);
            sb.append(" OR BSlot=").append(slot).append(" AND BPort=").append(port);
            sb.append(" OR ProtectionSlot=").append(slot).append(" AND ProtectionPort=").append(port).append(')');
        }
        for (int c = 0; c < COLUMNS.length; c++) {
            Integer v = number(getValue(COLUMNS[c]));
            if (v != null) {
                if (sb.length() > 0) {
                    sb.append(" AND ");
                }
                sb.append(COLUMNS[c]).append('=').append(v);
            }
        }
        return sb.toString();
    }

    private static Integer number(Object value) {
        if (value instanceof AxxEnum) {
            return Integer.valueOf(((AxxEnum) value).value());
        }
        if (value instanceof Number) {
            return Integer.valueOf(((Number) value).intValue());
        }
        return null;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer("XcWhere[");
        for (Iterator i = iterator(); i.hasNext();) {
            Attribute a = (Attribute) i.next();
            sb.append(a.getName()).append('=').append(a.getValue());
            if (i.hasNext()) {
                sb.append(", ");
            }
        }
        return sb.append(']').toString();
    }
}
