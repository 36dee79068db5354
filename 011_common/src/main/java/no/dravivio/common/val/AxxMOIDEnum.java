package no.dravivio.common.val;

import no.dravivio.common.config.ContId;

/**
 * A key out of a list of keyed objects (e.g. MOIDs), the items of an
 * {@link AxxMOIDEnumConstraint}. The label of a value is the object of its item.
 */
public class AxxMOIDEnum extends AxxValue {

    private static final long serialVersionUID = 1L;

    public AxxMOIDEnum() {
        super();
    }

    /**
     * A value of the constraint's default (or first) item.
     *
     * @param constraintId id of its constraint
     */
    public AxxMOIDEnum(String constraintId) {
        super(null, constraintId, null);
    }

    /**
     * @param key the key
     * @param constraintId id of its constraint
     * @param containerId container of the constraint
     */
    public AxxMOIDEnum(String key, String constraintId, ContId containerId) {
        super(key, constraintId, containerId);
    }

    /**
     * A value of the constraint's default (or first) item.
     *
     * @param constraintId id of its constraint
     * @param containerId container of the constraint
     */
    public AxxMOIDEnum(String constraintId, ContId containerId) {
        super(null, constraintId, containerId);
    }

    /**
     * @param key the key
     * @param constraint its own constraint
     */
    public AxxMOIDEnum(String key, AxxValueConstraint constraint) {
        super(key, null, null);
        setDynamicConstraint(constraint);
    }

    /**
     * @return the key
     */
    public String value() {
        Object v = getValue();
        return v == null ? null : v.toString();
    }

    /**
     * @param value the key, or an AxxMOIDEnum whose key is taken
     */
    public void setValue(Object value) {
        this.value = value instanceof AxxMOIDEnum ? ((AxxMOIDEnum) value).getValue() : value;
    }

    /**
     * @return the object of the key's item, or null
     */
    public Object getLabel() {
        AxxMOIDEnumConstraint c = moidConstraint();
        return c != null ? c.getLabel(value()) : null;
    }

    /**
     * @return the description of the key's item, or null
     */
    public String getDescription() {
        AxxMOIDEnumConstraint c = moidConstraint();
        String desc = c != null ? c.getDescription(value()) : null;
        return desc != null ? desc : super.getDescription();
    }

    /**
     * Sets the key of the first item whose object equals the label.
     *
     * @param label an item object (or its text)
     * @return true when such an item exists
     */
    public boolean selectLabel(Object label) {
        AxxMOIDEnumConstraint c = moidConstraint();
        String key = c != null ? c.getKey(label) : null;
        if (key != null) {
            this.value = key;
            return true;
        }
        return false;
    }

    public String toString() {
        Object label = getLabel();
        return label != null ? label.toString() : String.valueOf(value());
    }

    private AxxMOIDEnumConstraint moidConstraint() {
        AxxValueConstraint c = getConstraint();
        return c instanceof AxxMOIDEnumConstraint ? (AxxMOIDEnumConstraint) c : null;
    }
}
