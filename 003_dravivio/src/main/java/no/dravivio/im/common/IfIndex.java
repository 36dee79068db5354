package no.dravivio.im.common;

import java.io.Serializable;

/**
 * An interface index (ifIndex) together with the slot and port of the interface, where known,
 * and whether it is a WAN or LAN port. The ifIndex and the slot/port are set independently:
 * the NE numbering between them differs per port kind, so callers work it out.
 * <p>
 * Interface indexes 65 to 99 are link aggregations. The text form is "LAG n" for those,
 * "[WAN |LAN ]slot/port" when the slot is known, and else the ifIndex.
 */
public class IfIndex implements Serializable, Comparable {

    static final long serialVersionUID = -3129536374523145120L;

    /** getType of an interface of unknown kind. */
    public static final int TYPE_UNKNOWN = 0;
    /** getType of a LAN port. */
    public static final int TYPE_LAN = 1;
    /** getType of a WAN port. */
    public static final int TYPE_WAN = 2;
    /** getType of a link aggregation. */
    public static final int TYPE_LINK_AGGREGATION = 4;

    private static final int FIRST_LAG = 65;
    private static final int LAST_LAG = 99;

    private int ifIndex;
    private int slot;
    private int port;
    private boolean wan;
    private boolean lan;

    public IfIndex() {
    }

    public IfIndex(int ifIndex) {
        this.ifIndex = ifIndex;
    }

    /**
     * @param ifIndex the interface index
     * @param isWan true for a WAN port, false for a LAN port
     */
    public IfIndex(int ifIndex, boolean isWan) {
        this.ifIndex = ifIndex;
        setWan(isWan);
        setLan(!isWan);
    }

    /**
     * @param slot the slot
     * @param port the port
     * @param isWan true for a WAN port, false for a LAN port
     */
    public IfIndex(int slot, int port, boolean isWan) {
        setSlotPort(slot, port);
        setWan(isWan);
        setLan(!isWan);
    }

    /**
     * @param value a text form (see the class description)
     */
    public IfIndex(String value) {
        setValue(value);
    }

    public int getIfIndex() {
        return ifIndex;
    }

    public void setIfIndex(int ifIndex) {
        this.ifIndex = ifIndex;
    }

    public int intValue() {
        return ifIndex;
    }

    public int getSlot() {
        return slot;
    }

    public int getPort() {
        return port;
    }

    public void setSlotPort(int slot, int port) {
        this.slot = slot;
        this.port = port;
    }

    public boolean isWan() {
        return wan;
    }

    public void setWan(boolean wan) {
        this.wan = wan;
    }

    public boolean isLan() {
        return lan;
    }

    public void setLan(boolean lan) {
        this.lan = lan;
    }

    public boolean isLinkAggregation() {
        return ifIndex >= FIRST_LAG && ifIndex <= LAST_LAG;
    }

    /**
     * @return TYPE_LINK_AGGREGATION, TYPE_WAN, TYPE_LAN or TYPE_UNKNOWN
     */
    public int getType() {
        if (isLinkAggregation()) {
            return TYPE_LINK_AGGREGATION;
        }
        if (wan) {
            return TYPE_WAN;
        }
        if (lan) {
            return TYPE_LAN;
        }
        return TYPE_UNKNOWN;
    }

    /**
     * Reads a text form: "LAG n", "[WAN |LAN ]slot/port" or an ifIndex.
     *
     * @throws IllegalArgumentException when the text has none of these forms
     */
    public void setValue(String value) {
        String v = (value == null) ? "" : value.trim();
        try {
            if (v.startsWith("LAG ")) {
                ifIndex = Integer.parseInt(v.substring(4).trim());
                return;
            }
            if (v.startsWith("WAN ")) {
                setWan(true);
                setLan(false);
                v = v.substring(4).trim();
            } else if (v.startsWith("LAN ")) {
                setWan(false);
                setLan(true);
                v = v.substring(4).trim();
            }
            int sep = v.indexOf('/');
            if (sep == -1) {
                ifIndex = Integer.parseInt(v);
            } else {
                setSlotPort(Integer.parseInt(v.substring(0, sep).trim()), Integer.parseInt(v.substring(sep + 1).trim()));
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not an interface index: " + value);
        }
    }

    public boolean equals(Object o) {
        if (!(o instanceof IfIndex)) {
            return false;
        }
        IfIndex other = (IfIndex) o;
        return ifIndex == other.ifIndex && slot == other.slot && port == other.port && wan == other.wan
               && lan == other.lan;
    }

    public int hashCode() {
        return ifIndex * 31 + slot * 17 + port;
    }

    /**
     * Orders by ifIndex, then slot and port.
     */
    public int compareTo(Object o) {
        IfIndex other = (IfIndex) o;
        if (ifIndex != other.ifIndex) {
            return ifIndex < other.ifIndex ? -1 : 1;
        }
        if (slot != other.slot) {
            return slot < other.slot ? -1 : 1;
        }
        return port - other.port;
    }

    public String toString() {
        if (isLinkAggregation()) {
            return "LAG " + ifIndex;
        }
        if (slot > 0) {
            String prefix = wan ? "WAN " : (lan ? "LAN " : "");
            return prefix + slot + "/" + port;
        }
        return String.valueOf(ifIndex);
    }
}
