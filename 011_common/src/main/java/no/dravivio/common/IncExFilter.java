package no.dravivio.common;

import java.util.HashMap;

/**
 * A set of names that either includes or excludes what it names. The names are the keys of the
 * map.
 */
public class IncExFilter extends HashMap {

    private static final long serialVersionUID = 1L;

    /** Filter type: no filtering. */
    public static final int NONE = -1;
    /** Filter type: only the names are included. */
    public static final int INCLUDE = 0;
    /** Filter type: the names are excluded. */
    public static final int EXCLUDE = 1;

    private final int type;

    /**
     * @param type INCLUDE, EXCLUDE or NONE
     * @param names the names
     */
    public IncExFilter(int type, String[] names) {
        this.type = type;
        if (names != null) {
            for (int i = 0; i < names.length; i++) {
                put(names[i], Boolean.TRUE);
            }
        }
    }

    public int getType() {
        return type;
    }
}
