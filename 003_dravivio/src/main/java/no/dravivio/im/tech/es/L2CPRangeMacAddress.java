package no.dravivio.im.tech.es;

import java.io.Serializable;

/**
 * One end of a range of layer 2 control protocol MAC addresses. The reserved L2CP addresses are
 * 01-80-C2-00-00-00 to 01-80-C2-00-00-2F; the value is the last byte (0x00..0x2F), shown as the
 * whole address.
 */
public class L2CPRangeMacAddress implements Serializable, Comparable {

    private static final long serialVersionUID = 1L;

    /** The fixed first five bytes of the L2CP addresses. */
    public static final String PREFIX = "01-80-C2-00-00-";

    private final Integer value;

    /**
     * @param value the last byte of the address; null is taken as 0
     */
    public L2CPRangeMacAddress(Integer value) {
        this.value = value == null ? new Integer(0) : value;
    }

    /**
     * @param text the address ("01-80-C2-00-00-2F", ':' also accepted) or just its last byte in hex
     */
    public static L2CPRangeMacAddress valueOf(String text) {
        String t = text.trim().replace(':', '-');
        int i = t.lastIndexOf('-');
        return new L2CPRangeMacAddress(Integer.valueOf(Integer.parseInt(t.substring(i + 1), 16)));
    }

    /**
     * @return the last byte of the address, never null
     */
    public Integer getValue() {
        return value;
    }

    public int compareTo(Object o) {
        return value.compareTo(((L2CPRangeMacAddress) o).value);
    }

    public boolean equals(Object o) {
        return o instanceof L2CPRangeMacAddress && value.equals(((L2CPRangeMacAddress) o).value);
    }

    public int hashCode() {
        return value.hashCode();
    }

    /**
     * @return the whole address, e.g. "01-80-C2-00-00-0F"
     */
    public String toString() {
        String hex = Integer.toHexString(value.intValue() & 0xff).toUpperCase();
        return PREFIX + (hex.length() < 2 ? "0" + hex : hex);
    }
}
