package no.dravivio.mgt.notification.filter;

/**
 * Matches notifications of any of the given type ids, e.g. {0, 1} for creations and deletions.
 */
public class MultiTypeFilter extends TypeFilter {

    private static final long serialVersionUID = 1L;

    public MultiTypeFilter(int[] typeIds) {
        super(typeIds[0]);
        for (int i = 1; i < typeIds.length; i++) {
            addType(typeIds[i]);
        }
    }
}
