package no.dravivio.im.common;

import java.io.Serializable;

/**
 * A termination point in an NE: slot, port and the container id within the port.
 */
public abstract class SPContainerId implements Serializable, Comparable, Cloneable {

    static final long serialVersionUID = 4428551273316401736L;

    public abstract Integer getSlot();

    public abstract Integer getPort();

    public abstract ContainerId getContainerId();

    /**
     * @return true for the empty id (slot 0, port 0, empty container id)
     */
    public abstract boolean isEmpty();

    /**
     * The number in str between begin (inclusive) and end (exclusive), blanks trimmed.
     *
     * @throws RuntimeException when the range is not valid or holds no number
     */
    protected static Integer parseInt(String str, int begin, int end) {
        return Integer.valueOf(str.substring(begin, end).trim());
    }
}
