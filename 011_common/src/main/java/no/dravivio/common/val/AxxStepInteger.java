package no.dravivio.common.val;

/**
 * An integer value of a range with a step ({@link AxxIntStepConstraint}).
 */
public class AxxStepInteger extends AxxInteger {

    private static final long serialVersionUID = 1L;

    public AxxStepInteger() {
        super();
    }

    /**
     * @param value the value
     * @param constraintId id of its constraint
     */
    public AxxStepInteger(long value, String constraintId) {
        super(value, constraintId);
    }
}
