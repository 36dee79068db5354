package no.dravivio.common.val;

/**
 * A floating-point value with a constraint of legal ranges ({@link AxxDoubleConstraint}).
 */
public class AxxDouble extends AxxValue implements Comparable {

    private static final long serialVersionUID = 1L;

    public AxxDouble() {
        super();
    }

    /**
     * @param value the value
     * @param constraintId id of its constraint
     */
    public AxxDouble(double value, String constraintId) {
        super(Double.valueOf(value), constraintId, null);
    }

    public double value() {
        Object v = getValue();
        return v instanceof Number ? ((Number) v).doubleValue() : 0.0;
    }

    public void setValue(double value) {
        this.value = Double.valueOf(value);
    }

    /**
     * @param value a Number, or a number as text
     */
    public void setValue(Object value) {
        if (value instanceof Number) {
            setValue(((Number) value).doubleValue());
        } else if (value instanceof String) {
            setValue(Double.parseDouble(((String) value).trim()));
        } else if (value instanceof AxxDouble) {
            this.value = ((AxxDouble) value).getValue();
        } else {
            this.value = value;
        }
    }

    public int compareTo(Object o) {
        double other = o instanceof AxxDouble ? ((AxxDouble) o).value() : 0.0;
        return Double.compare(value(), other);
    }
}
