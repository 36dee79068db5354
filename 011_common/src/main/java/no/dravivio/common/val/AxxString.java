package no.dravivio.common.val;

/**
 * A text value with a constraint of its form ({@link AxxStringConstraint}).
 */
public class AxxString extends AxxValue implements Comparable {

    private static final long serialVersionUID = 1L;

    public AxxString() {
        super();
    }

    /**
     * @param value the value
     * @param constraintId id of its constraint
     */
    public AxxString(String value, String constraintId) {
        super(value, constraintId, null);
    }

    /**
     * @param value the value
     * @param constraintId id of its constraint, or null
     * @param description what the value means
     * @return the value
     */
    public static AxxString create(String value, String constraintId, String description) {
        AxxString result = new AxxString(value, constraintId);
        result.setDescription(description);
        return result;
    }

    public String value() {
        Object v = getValue();
        return v == null ? null : v.toString();
    }

    public int compareTo(Object o) {
        String a = value();
        String b = o instanceof AxxString ? ((AxxString) o).value() : null;
        if (a == null) {
            return b == null ? 0 : -1;
        }
        return b == null ? 1 : a.compareTo(b);
    }
}
