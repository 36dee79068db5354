package no.dravivio.common.val;

import no.dravivio.common.config.ContId;

/**
 * A string value out of a list of labelled values, the items of an
 * {@link AxxStringEnumConstraint}.
 */
public class AxxStringEnum extends AxxValue implements Comparable {

    private static final long serialVersionUID = 1L;

    public AxxStringEnum() {
        super();
    }

    public AxxStringEnum(String value) {
        super(value, null, null);
    }

    /**
     * @param value the value
     * @param constraintId id of its constraint
     */
    public AxxStringEnum(String value, String constraintId) {
        super(value, constraintId, null);
    }

    /**
     * @param value the value
     * @param constraintId id of its constraint
     * @param containerId container of the constraint
     */
    public AxxStringEnum(String value, String constraintId, ContId containerId) {
        super(value, constraintId, containerId);
    }

    /**
     * A value of the constraint's default (or first) item.
     *
     * @param constraintId id of its constraint
     * @param containerId container of the constraint
     */
    public AxxStringEnum(String constraintId, ContId containerId) {
        super(null, constraintId, containerId);
    }

    /**
     * @param value the value
     * @param constraint its own constraint
     */
    public AxxStringEnum(String value, AxxValueConstraint constraint) {
        super(value, null, null);
        setDynamicConstraint(constraint);
    }

    /**
     * @return the value
     */
    public String value() {
        Object v = getValue();
        return v == null ? null : v.toString();
    }

    /**
     * @param value the value, or an AxxStringEnum whose value is taken
     */
    public void setValue(Object value) {
        this.value = value instanceof AxxStringEnum ? ((AxxStringEnum) value).getValue() : value;
    }

    /**
     * @return the label of the value's item; the value when there is no such item
     */
    public String getLabel() {
        AxxStringEnumConstraint c = stringEnumConstraint();
        String label = c != null ? c.getLabel(value()) : null;
        return label != null ? label : value();
    }

    /**
     * @return the description of the value's item, or null
     */
    public String getDescription() {
        AxxStringEnumConstraint c = stringEnumConstraint();
        String desc = c != null ? c.getDescription(value()) : null;
        return desc != null ? desc : super.getDescription();
    }

    public int compareTo(Object o) {
        String a = value();
        String b = o instanceof AxxStringEnum ? ((AxxStringEnum) o).value() : null;
        if (a == null) {
            return b == null ? 0 : -1;
        }
        return b == null ? 1 : a.compareTo(b);
    }

    public String toString() {
        return getLabel();
    }

    private AxxStringEnumConstraint stringEnumConstraint() {
        AxxValueConstraint c = getConstraint();
        return c instanceof AxxStringEnumConstraint ? (AxxStringEnumConstraint) c : null;
    }
}
