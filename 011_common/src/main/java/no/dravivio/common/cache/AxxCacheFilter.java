package no.dravivio.common.cache;

/**
 * Describes a set of cached entries, e.g. the rows of a table: the class of the entries and an
 * optional id pattern (the start of the entry ids), and whether the cache holds the whole set.
 * Filters are equal when class and pattern are.
 */
public class AxxCacheFilter {

    private final String classId;
    private final String pattern;
    private boolean complete = false;

    /**
     * @param classId the class (e.g. table) of the entries
     * @param pattern the start of the entry ids, or null for all entries of the class
     */
    public AxxCacheFilter(String classId, String pattern) {
        this.classId = classId;
        this.pattern = pattern;
    }

    /**
     * @return the filter as text: the class, and the pattern after a '/' when there is one
     */
    public String getFilter() {
        return null == pattern ? classId : classId + "/" + pattern;
    }

    public String getClassId() {
        return classId;
    }

    public String getPattern() {
        return pattern;
    }

    /**
     * @return true if the cache holds every entry of the set
     */
    public boolean isComplete() {
        return complete;
    }

    public void setCompleteness(boolean complete) {
        this.complete = complete;
    }

    /**
     * @param entryId an entry id
     * @return true if the id starts with the pattern (with the class when there is no pattern)
     */
    public boolean matches(String entryId) {
        String prefix = null == pattern ? classId : pattern;
        return null != entryId && null != prefix && entryId.startsWith(prefix);
    }

    public boolean equals(Object o) {
        if (!(o instanceof AxxCacheFilter)) {
            return false;
        }
        AxxCacheFilter f = (AxxCacheFilter) o;
        return String.valueOf(classId).equals(String.valueOf(f.classId)) && String.valueOf(pattern).equals(String.valueOf(f.pattern));
    }

    public int hashCode() {
        return String.valueOf(classId).hashCode() * 31 + String.valueOf(pattern).hashCode();
    }

    public String toString() {
        return getFilter();
    }
}
