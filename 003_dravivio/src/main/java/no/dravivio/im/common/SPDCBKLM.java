package no.dravivio.im.common;

/**
 * Slot, port and DCBKLM of a termination point, text form "slot/port/d.c.b.k.l.m".
 */
public class SPDCBKLM extends SPContainerId {

    static final long serialVersionUID = 5517093822614078412L;

    private static final Integer ZERO = Integer.valueOf(0);

    public static final SPDCBKLM EMPTY = new SPDCBKLM();

    private final Integer slot;
    private final Integer port;
    private final DCBKLM dcbklm;

    public SPDCBKLM() {
        this(ZERO, ZERO, new DCBKLM());
    }

    public SPDCBKLM(int slot, int port, DCBKLM dcbklm) {
        this(Integer.valueOf(slot), Integer.valueOf(port), dcbklm);
    }

    public SPDCBKLM(Integer slot, Integer port, DCBKLM dcbklm) {
        this.slot = slot;
        this.port = port;
        this.dcbklm = dcbklm;
    }

    /**
     * @param str "slot/port/d.c.b.k.l.m"
     * @throws IllegalArgumentException when the text is not of that form
     */
    public SPDCBKLM(String str) {
        int first = (str == null) ? -1 : str.indexOf('/');
        int second = (first == -1) ? -1 : str.indexOf('/', first + 1);
        if (second == -1) {
            throw new IllegalArgumentException("Not a slot/port/DCBKLM: " + str);
        }
        try {
            slot = Integer.valueOf(str.substring(0, first).trim());
            port = Integer.valueOf(str.substring(first + 1, second).trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a slot/port/DCBKLM: " + str);
        }
        dcbklm = new DCBKLM(str.substring(second + 1));
    }

    public Integer getSlot() {
        return slot;
    }

    public Integer getPort() {
        return port;
    }

    public ContainerId getContainerId() {
        return dcbklm;
    }

    public DCBKLM getDcbklm() {
        return dcbklm;
    }

    public boolean isEmpty() {
        return equals(EMPTY);
    }

    public boolean equals(Object o) {
        if (!(o instanceof SPDCBKLM)) {
            return false;
        }
        SPDCBKLM other = (SPDCBKLM) o;
        return slot.equals(other.slot) && port.equals(other.port) && dcbklm.equals(other.dcbklm);
    }

    public int hashCode() {
        return toString().hashCode();
    }

    public Object clone() {
        // Immutable, like SPCBKLM.
        return this;
    }

    /**
     * Orders by slot, port and container id. Against an SPCBKLM the container ids are compared
     * the other way round, so both orders agree.
     */
    public int compareTo(Object o) {
        if (o instanceof SPCBKLM) {
            return -((SPCBKLM) o).compareTo(this);
        }
        SPDCBKLM other = (SPDCBKLM) o;
        int res = slot.compareTo(other.slot);
        if (res == 0) {
            res = port.compareTo(other.port);
        }
        if (res == 0) {
            res = dcbklm.compareTo(other.dcbklm);
        }
        return res;
    }

    public String toString() {
        return slot + "/" + port + "/" + dcbklm;
    }
}
