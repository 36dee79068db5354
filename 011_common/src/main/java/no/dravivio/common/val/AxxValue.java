package no.dravivio.common.val;

import java.io.Serializable;

import no.dravivio.common.config.ContId;

/**
 * A typed value whose legal values are given by a constraint. The constraint is either set on the
 * value itself (a dynamic constraint) or named by a constraint id and looked up in the constraint
 * repository of the value's container (e.g. the equipment type).
 */
public abstract class AxxValue implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    /** The value; null until set (then the constraint's default is used). */
    protected Object value;
    private String constraintId;
    private ContId containerId;
    private AxxValueConstraint dynamicConstraint;
    private String description;

    protected AxxValue() {
    }

    /**
     * @param value the value
     * @param constraintId id of the constraint, or null
     * @param containerId container of the constraint, or null for the default container
     */
    protected AxxValue(Object value, String constraintId, ContId containerId) {
        this.value = value;
        this.constraintId = constraintId;
        this.containerId = containerId;
    }

    /**
     * @return the value; when none is set, the value of the constraint's default
     */
    public Object getValue() {
        if (value == null) {
            AxxValueConstraint c = getConstraint();
            if (c != null) {
                AxxValue def = c.getDefaultValue();
                if (def != null && def != this) {
                    value = def.value;
                } else {
                    AxxValue[] set = c.getAxxValueSet();
                    if (set != null && set.length > 0) {
                        value = set[0].value;
                    }
                }
            }
        }
        return value;
    }

    /**
     * @param value the new value
     */
    public void setValue(Object value) {
        this.value = value;
    }

    public String getConstraintId() {
        AxxValueConstraint dyn = dynamicConstraint;
        if (constraintId == null && dyn != null) {
            return dyn.getConstraintId();
        }
        return constraintId;
    }

    public void setConstraintId(String constraintId) {
        this.constraintId = constraintId;
    }

    public ContId getContainerId() {
        return containerId;
    }

    public void setContainerId(ContId containerId) {
        this.containerId = containerId;
    }

    /**
     * @return the dynamic constraint when set, else the constraint of the id in the value's
     *         container; null when there is none
     */
    public AxxValueConstraint getConstraint() {
        if (dynamicConstraint != null) {
            return dynamicConstraint;
        }
        if (constraintId == null) {
            return null;
        }
        return ConstraintRepositoryImpl.getInstance(containerId).getConstraint(constraintId);
    }

    /**
     * @param constraint a constraint of this value alone, used instead of the repository's
     */
    public void setDynamicConstraint(AxxValueConstraint constraint) {
        this.dynamicConstraint = constraint;
    }

    public AxxValueConstraint getDynamicConstraint() {
        return dynamicConstraint;
    }

    /**
     * @return a text describing the value's meaning, or null
     */
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return true when there is no constraint or the constraint allows the value
     */
    public boolean isLegal() {
        AxxValueConstraint c = getConstraint();
        return c == null || c.isLegal(getValue());
    }

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Values are equal when they are of the same class and hold equal values (as set; defaults
     * are not looked up).
     */
    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        Object b = ((AxxValue) o).value;
        return value == null ? b == null : value.equals(b);
    }

    public int hashCode() {
        return value == null ? 0 : value.hashCode();
    }

    /**
     * @return the value as the constraint formats it, else as text
     */
    public String toString() {
        Object v = getValue();
        AxxValueConstraint c = getConstraint();
        if (c != null && c.getFormat() != null && v != null) {
            return c.format(v);
        }
        return String.valueOf(v);
    }
}
