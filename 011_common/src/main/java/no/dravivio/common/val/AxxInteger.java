package no.dravivio.common.val;

import no.dravivio.common.config.ContId;

/**
 * An integer value with a constraint of legal ranges and named values ({@link AxxIntConstraint}).
 */
public class AxxInteger extends AxxValue implements Comparable {

    private static final long serialVersionUID = 1L;

    public AxxInteger() {
        super();
    }

    public AxxInteger(long value) {
        super(box(value), null, null);
    }

    /**
     * @param value the value
     * @param constraintId id of its constraint
     */
    public AxxInteger(long value, String constraintId) {
        super(box(value), constraintId, null);
    }

    /**
     * @param value the value
     * @param constraintId id of its constraint
     * @param containerId container of the constraint
     */
    public AxxInteger(long value, String constraintId, ContId containerId) {
        super(box(value), constraintId, containerId);
    }

    /**
     * @param value the value
     * @param constraint its own constraint, or null
     */
    public AxxInteger(long value, AxxValueConstraint constraint) {
        super(box(value), null, null);
        setDynamicConstraint(constraint);
    }

    /**
     * @param value the value
     * @param constraintId id of its constraint, or null
     * @param description what the value means
     * @return the value
     */
    public static AxxInteger create(long value, String constraintId, String description) {
        AxxInteger result = new AxxInteger(value, constraintId);
        result.setDescription(description);
        return result;
    }

    public int value() {
        Object v = getValue();
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    public long longValue() {
        Object v = getValue();
        return v instanceof Number ? ((Number) v).longValue() : 0L;
    }

    public void setValue(long value) {
        this.value = box(value);
    }

    /**
     * @param value a Number, or a number or value name as text
     */
    public void setValue(Object value) {
        if (value instanceof Number) {
            setValue(((Number) value).longValue());
        } else if (value instanceof String) {
            AxxValueConstraint c = getConstraint();
            Long named = c instanceof AxxIntConstraint ? ((AxxIntConstraint) c).getNamedValue((String) value) : null;
            setValue(named != null ? named.longValue() : Long.parseLong(((String) value).trim()));
        } else if (value instanceof AxxInteger) {
            this.value = ((AxxInteger) value).getValue();
        } else {
            this.value = value;
        }
    }

    public int compareTo(Object o) {
        long other = o instanceof AxxInteger ? ((AxxInteger) o).longValue() : 0L;
        long mine = longValue();
        return mine < other ? -1 : (mine == other ? 0 : 1);
    }

    /**
     * @return the name of the value when the constraint names it, else the value (formatted by
     *         the constraint's format when it has one)
     */
    public String toString() {
        AxxValueConstraint c = getConstraint();
        if (c instanceof AxxIntConstraint) {
            String name = ((AxxIntConstraint) c).getName(longValue());
            if (name != null) {
                return name;
            }
        }
        return super.toString();
    }

    /**
     * @return an Integer when the value fits one, else a Long
     */
    static Number box(long value) {
        if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE) {
            return Integer.valueOf((int) value);
        }
        return Long.valueOf(value);
    }
}
