package no.dravivio.common.val;

/**
 * A floating-point value of a range with a step ({@link AxxDoubleStepConstraint}).
 */
public class AxxStepDouble extends AxxDouble {

    private static final long serialVersionUID = 1L;

    public AxxStepDouble() {
        super();
    }

    /**
     * @param value the value
     * @param constraintId id of its constraint
     */
    public AxxStepDouble(double value, String constraintId) {
        super(value, constraintId);
    }
}
