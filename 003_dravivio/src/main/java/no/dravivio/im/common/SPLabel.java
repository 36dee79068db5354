package no.dravivio.im.common;

import java.io.Serializable;

/**
 * Slot, port and MPLS label of a label-switched termination point, text form
 * "slot/port/label".
 */
public class SPLabel implements Serializable, Comparable {

    static final long serialVersionUID = -8820349612275470917L;

    private final Integer slot;
    private final Integer port;
    private final MPLSLabel label;

    public SPLabel(Integer slot, Integer port, MPLSLabel label) {
        this.slot = slot;
        this.port = port;
        this.label = label;
    }

    /**
     * @param str "slot/port/label"
     * @throws IllegalArgumentException when the text is not of that form
     */
    public SPLabel(String str) {
        String[] parts = (str == null) ? new String[0] : str.trim().split("/");
        if (parts.length != 3) {
            throw new IllegalArgumentException("Not a slot/port/label: " + str);
        }
        try {
            slot = Integer.valueOf(parts[0].trim());
            port = Integer.valueOf(parts[1].trim());
            label = new MPLSLabel(parts[2]);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a slot/port/label: " + str);
        }
    }

    public Integer getSlot() {
        return slot;
    }

    public Integer getPort() {
        return port;
    }

    public MPLSLabel getMPLSLabel() {
        return label;
    }

    public boolean equals(Object o) {
        if (!(o instanceof SPLabel)) {
            return false;
        }
        SPLabel other = (SPLabel) o;
        return slot.equals(other.slot) && port.equals(other.port) && label.equals(other.label);
    }

    public int hashCode() {
        return toString().hashCode();
    }

    public int compareTo(Object o) {
        SPLabel other = (SPLabel) o;
        int res = slot.compareTo(other.slot);
        if (res == 0) {
            res = port.compareTo(other.port);
        }
        return (res == 0) ? label.compareTo(other.label) : res;
    }

    public String toString() {
        return slot + "/" + port + "/" + label;
    }
}
