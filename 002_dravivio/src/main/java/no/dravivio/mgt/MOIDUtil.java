package no.dravivio.mgt;

import java.util.StringTokenizer;

/**
 * Reads the parts of object ids of the form "base:index", where the index is dotted, e.g.
 * "sdh:1.2" has base "sdh" and index "1.2" with index parts 1 (the slot) and 2 (the port).
 */
public final class MOIDUtil {

    private MOIDUtil() {
    }

    private static String oid(MOID moid) {
        return moid.getObjectId() == null ? null : moid.getObjectId().getId();
    }

    /**
     * The index: what follows the last ':' of the object id, or the whole id when it has none.
     */
    public static String getIndexPart(MOID moid) {
        String id = oid(moid);
        if (id == null) {
            return null;
        }
        return id.substring(id.lastIndexOf(':') + 1);
    }

    /**
     * The index parts from the first to the last given (1-based, both included; -1 as last for all
     * the rest), joined by dots; e.g. 1 to 2 of "vc:1.2.3" gives "1.2". Null if the index has fewer
     * than first parts.
     */
    public static String getIndexPart(MOID moid, int first, int last) {
        String[] parts = parts(moid);
        if (parts == null || first < 1 || first > parts.length) {
            return null;
        }
        int end = (last < 0 || last > parts.length) ? parts.length : last;
        StringBuilder sb = new StringBuilder();
        for (int i = first; i <= end; i++) {
            if (sb.length() > 0) {
                sb.append('.');
            }
            sb.append(parts[i - 1]);
        }
        return sb.toString();
    }

    /**
     * The index part at the position (1-based), or null.
     */
    public static String getIndexAt(MOID moid, int position) {
        String[] parts = parts(moid);
        if (parts == null || position < 1 || position > parts.length) {
            return null;
        }
        return parts[position - 1];
    }

    /**
     * The index part at the position (1-based) as a number, or null if there is none.
     *
     * @throws NumberFormatException if the part is not a number
     */
    public static Integer parseIntIndexAt(MOID moid, int position) {
        String part = getIndexAt(moid, position);
        return part == null ? null : Integer.valueOf(part.trim());
    }

    /**
     * The port number: the second index part.
     */
    public static int getPortNr(MOID moid) {
        Integer port = parseIntIndexAt(moid, 2);
        return port == null ? 0 : port.intValue();
    }

    /**
     * The object id up to and with its last ':', e.g. "sdh:" of "sdh:1.2".
     */
    public static String getOidWithoutIndex(MOID moid) {
        String id = oid(moid);
        return id == null ? null : id.substring(0, id.lastIndexOf(':') + 1);
    }

    /**
     * The object id before its last ':', e.g. "sdh" of "sdh:1.2".
     */
    public static String getBaseOid(MOID moid) {
        String id = oid(moid);
        if (id == null) {
            return null;
        }
        int colon = id.lastIndexOf(':');
        return colon < 0 ? id : id.substring(0, colon);
    }

    private static String[] parts(MOID moid) {
        String index = getIndexPart(moid);
        if (index == null) {
            return null;
        }
        StringTokenizer st = new StringTokenizer(index, ".");
        String[] parts = new String[st.countTokens()];
        for (int i = 0; i < parts.length; i++) {
            parts[i] = st.nextToken();
        }
        return parts;
    }
}
