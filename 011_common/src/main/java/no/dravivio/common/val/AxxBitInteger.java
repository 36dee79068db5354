package no.dravivio.common.val;

/**
 * An integer whose bits are flags, labelled by an {@link AxxBitIntegerConstraint}.
 */
public class AxxBitInteger extends AxxValue {

    private static final long serialVersionUID = 1L;

    public AxxBitInteger() {
        super();
    }

    /**
     * @param value the value
     * @param constraint its own constraint
     */
    public AxxBitInteger(int value, AxxBitIntegerConstraint constraint) {
        super(Integer.valueOf(value), null, null);
        setDynamicConstraint(constraint);
    }

    public int value() {
        Object v = getValue();
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    /**
     * @param value a Number
     */
    public void setValue(Object value) {
        this.value = value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : value;
    }

    /**
     * @return the labels of the set bits, joined by ", "
     */
    public String toString() {
        AxxValueConstraint c = getConstraint();
        if (!(c instanceof AxxBitIntegerConstraint)) {
            return String.valueOf(getValue());
        }
        AxxBitIntegerConstraint bc = (AxxBitIntegerConstraint) c;
        String[] labels = bc.getLabels();
        int[] values = bc.getLabelValues();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < values.length; i++) {
            if ((value() & values[i]) != 0) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(labels[i]);
            }
        }
        return sb.toString();
    }
}
