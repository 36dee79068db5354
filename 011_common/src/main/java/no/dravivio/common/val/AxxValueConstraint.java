package no.dravivio.common.val;

import java.io.Serializable;
import java.text.Format;
import java.text.MessageFormat;

import no.dravivio.common.config.ContId;
import no.dravivio.common.msg.ValidationException;

/**
 * The legal values of an {@link AxxValue}, kept in a constraint repository under an id.
 */
public abstract class AxxValueConstraint implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private String constraintId;
    private ContId containerId;
    private AxxValue defaultValue;
    private Format format;
    private boolean dynamic = false;

    protected AxxValueConstraint() {
    }

    protected AxxValueConstraint(String constraintId) {
        this.constraintId = constraintId;
    }

    public String getConstraintId() {
        return constraintId;
    }

    public void setConstraintId(String constraintId) {
        this.constraintId = constraintId;
    }

    public ContId getContainerId() {
        return containerId;
    }

    /**
     * @param containerId the container (repository) this constraint was taken from
     */
    public void setContainerId(ContId containerId) {
        this.containerId = containerId;
    }

    public AxxValue getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(AxxValue defaultValue) {
        this.defaultValue = defaultValue;
    }

    public Format getFormat() {
        return format;
    }

    /**
     * @param format format of the values for display; a MessageFormat gets the value as {0}
     */
    public void setFormat(Format format) {
        this.format = format;
    }

    /**
     * @return true when made by a constraint factory for one use
     */
    public boolean isDynamic() {
        return dynamic;
    }

    public void setDynamic(boolean dynamic) {
        this.dynamic = dynamic;
    }

    /**
     * @param value a raw value (e.g. an Integer of an AxxInteger)
     * @return the value formatted for display
     */
    public String format(Object value) {
        if (format == null) {
            return String.valueOf(value);
        }
        if (format instanceof MessageFormat) {
            return format.format(new Object[] {value});
        }
        return format.format(value);
    }

    /**
     * @param value a raw value, or an AxxValue
     * @return true when the constraint allows the value
     */
    public abstract boolean isLegal(Object value);

    /**
     * Checks a value.
     *
     * @param value a raw value or an AxxValue
     * @throws ValidationException when the constraint does not allow the value
     */
    public void validate(Object value) {
        if (!isLegal(value)) {
            throw new ValidationException("Value " + raw(value) + " is not legal for " + constraintId
                    + (toString().length() > 0 ? " (" + this + ")" : ""));
        }
    }

    /**
     * @return the values allowed, for constraints that list them; null otherwise
     */
    public AxxValue[] getAxxValueSet() {
        return null;
    }

    /**
     * @param value a raw value
     * @return a value of this constraint holding it
     */
    public abstract AxxValue createValue(Object value);

    /**
     * Fills in the constraint id and container of a value made by this constraint, or makes this
     * constraint the value's own when it is not in a repository.
     */
    protected AxxValue bind(AxxValue v) {
        v.setConstraintId(constraintId);
        v.setContainerId(containerId);
        if (containerId == null || dynamic) {
            v.setDynamicConstraint(this);
        }
        return v;
    }

    /**
     * @param value a raw value or an AxxValue
     * @return the raw value
     */
    protected static Object raw(Object value) {
        return value instanceof AxxValue ? ((AxxValue) value).getValue() : value;
    }

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String toString() {
        return getClass().getSimpleName() + "[" + constraintId + "]";
    }
}
