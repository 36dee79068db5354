package no.dravivio.mgt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Compares the rows a table has with the rows its source has.
 */
public final class TableUtil {

    private TableUtil() {
    }

    /**
     * The rows of the source that the table lacks, in source order.
     */
    public static MOID[] getNewEntries(MOID[] existing, MOID[] source) {
        return missingFrom(source, existing);
    }

    /**
     * The rows of the table that the source no longer has, in table order.
     */
    public static MOID[] getObsoleteEntries(MOID[] existing, MOID[] source) {
        return missingFrom(existing, source);
    }

    private static MOID[] missingFrom(MOID[] from, MOID[] other) {
        Set<MOID> others = new HashSet<MOID>(Arrays.asList(other));
        List<MOID> result = new ArrayList<MOID>();
        for (int i = 0; i < from.length; i++) {
            if (!others.contains(from[i])) {
                result.add(from[i]);
            }
        }
        return result.toArray(new MOID[result.size()]);
    }
}
