package no.dravivio.im.tech.es;

import java.io.Serializable;

import no.dravivio.common.val.AxxDoubleStepConstraint;

/**
 * A bandwidth (committed or excess information rate, CIR/EIR) of an Ethernet service: the raw
 * number the NE uses (e.g. kbit/s) with an optional constraint for editors (min, max and step of
 * the presented value).
 */
public class InformationRate implements Serializable, Comparable {

    private static final long serialVersionUID = 1L;

    private final Integer value;
    private AxxDoubleStepConstraint constraint;

    /**
     * The rate 0: the value of a new table row (PropertyConstraint.getConstraintValue makes it
     * of the attribute's class).
     */
    public InformationRate() {
        this(Integer.valueOf(0));
    }

    /**
     * @param value the raw rate; null is taken as 0
     */
    public InformationRate(Integer value) {
        this(value, null);
    }

    public InformationRate(Integer value, AxxDoubleStepConstraint constraint) {
        this.value = value == null ? new Integer(0) : value;
        this.constraint = constraint;
    }

    /**
     * @return the raw rate, never null
     */
    public Integer getValue() {
        return value;
    }

    /**
     * @return the editor constraint, null if none
     */
    public AxxDoubleStepConstraint getConstraint() {
        return constraint;
    }

    public void setConstraint(AxxDoubleStepConstraint constraint) {
        this.constraint = constraint;
    }

    public int compareTo(Object o) {
        return value.compareTo(((InformationRate) o).value);
    }

    public boolean equals(Object o) {
        return o instanceof InformationRate && value.equals(((InformationRate) o).value);
    }

    public int hashCode() {
        return value.hashCode();
    }

    public String toString() {
        return value.toString();
    }
}
