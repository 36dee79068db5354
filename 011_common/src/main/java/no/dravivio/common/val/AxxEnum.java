package no.dravivio.common.val;

import no.dravivio.common.config.ContId;

/**
 * An integer value out of a list of labelled values, the items of an {@link AxxEnumConstraint}.
 */
public class AxxEnum extends AxxValue implements Comparable {

    private static final long serialVersionUID = 1L;

    public AxxEnum() {
        super();
    }

    public AxxEnum(int value) {
        super(Integer.valueOf(value), null, null);
    }

    /**
     * A value of the constraint's default (or first) item, until set.
     *
     * @param constraintId id of its constraint
     */
    public AxxEnum(String constraintId) {
        super(null, constraintId, null);
    }

    /**
     * @param value the value
     * @param constraintId id of its constraint
     */
    public AxxEnum(int value, String constraintId) {
        super(Integer.valueOf(value), constraintId, null);
    }

    /**
     * @param value the value
     * @param constraintId id of its constraint
     * @param containerId container of the constraint
     */
    public AxxEnum(int value, String constraintId, ContId containerId) {
        super(Integer.valueOf(value), constraintId, containerId);
    }

    /**
     * A value of the constraint's default (or first) item.
     *
     * @param constraintId id of its constraint
     * @param containerId container of the constraint
     */
    public AxxEnum(String constraintId, ContId containerId) {
        super(null, constraintId, containerId);
    }

    /**
     * @param value the value
     * @param constraint its own constraint
     */
    public AxxEnum(int value, AxxValueConstraint constraint) {
        super(Integer.valueOf(value), null, null);
        setDynamicConstraint(constraint);
    }

    /**
     * @return the value; 0 when none is set and there is no default
     */
    public int value() {
        Object v = getValue();
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    public void setValue(int value) {
        this.value = Integer.valueOf(value);
    }

    /**
     * @param value an Integer (or other Number), or the label of an item (or a number as text)
     */
    public void setValue(Object value) {
        if (value instanceof Number) {
            setValue(((Number) value).intValue());
        } else if (value instanceof String) {
            setValue((String) value);
        } else if (value instanceof AxxEnum) {
            this.value = ((AxxEnum) value).getValue();
        } else {
            this.value = value;
        }
    }

    /**
     * @param label the label of an item, or a number as text
     * @throws IllegalArgumentException when neither
     */
    public void setValue(String label) {
        AxxEnumConstraint c = enumConstraint();
        Integer v = c != null ? c.getValue(label) : null;
        if (v != null) {
            this.value = v;
        } else {
            try {
                this.value = Integer.valueOf(label.trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("No item \"" + label + "\" in enum " + getConstraintId());
            }
        }
    }

    /**
     * @return the label of the value's item; the value as text when there is no such item
     */
    public String getLabel() {
        AxxEnumConstraint c = enumConstraint();
        String label = c != null ? c.getLabel(value()) : null;
        return label != null ? label : String.valueOf(getValue());
    }

    /**
     * @return the description of the value's item, or null
     */
    public String getDescription() {
        AxxEnumConstraint c = enumConstraint();
        String desc = c != null ? c.getDescription(value()) : null;
        return desc != null ? desc : super.getDescription();
    }

    /**
     * @return the id of the value's item, or null
     */
    public String getId() {
        AxxEnumConstraint c = enumConstraint();
        return c != null ? c.getId(value()) : null;
    }

    public int compareTo(Object o) {
        int other = o instanceof AxxEnum ? ((AxxEnum) o).value() : 0;
        int mine = value();
        return mine < other ? -1 : (mine == other ? 0 : 1);
    }

    public String toString() {
        return getLabel();
    }

    private AxxEnumConstraint enumConstraint() {
        AxxValueConstraint c = getConstraint();
        return c instanceof AxxEnumConstraint ? (AxxEnumConstraint) c : null;
    }
}
