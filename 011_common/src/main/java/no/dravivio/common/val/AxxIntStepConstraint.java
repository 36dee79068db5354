package no.dravivio.common.val;

/**
 * Legal values of an {@link AxxStepInteger}: min..max in steps of a step size from min. With the
 * step not mandatory, any value of the range is legal and the step only guides editing.
 */
public class AxxIntStepConstraint extends AxxIntConstraint {

    private static final long serialVersionUID = 1L;

    private long min = 0;
    private long max = 0;
    private long step = 1;
    private final boolean mandatoryStep;

    /**
     * @param constraintId the id
     * @param mandatoryStep whether only values on a step are legal
     */
    public AxxIntStepConstraint(String constraintId, Boolean mandatoryStep) {
        super(constraintId);
        this.mandatoryStep = mandatoryStep == null || mandatoryStep.booleanValue();
    }

    /**
     * Sets range and step from text.
     *
     * @param con the constraint to set
     * @param val the range, "min..max"
     * @param step the step size
     * @throws NumberFormatException when a number does not parse, or the range is not min..max
     */
    public void parseIntegerConstraint(AxxIntStepConstraint con, String val, String step) {
        int dots = val.indexOf("..");
        if (dots < 0) {
            throw new NumberFormatException("Range \"" + val + "\" is not min..max");
        }
        long lo = Long.parseLong(val.substring(0, dots).trim());
        long hi = Long.parseLong(val.substring(dots + 2).trim());
        long st = Long.parseLong(step.trim());
        if (st <= 0) {
            throw new NumberFormatException("Step " + step + " is not positive");
        }
        con.min = Math.min(lo, hi);
        con.max = Math.max(lo, hi);
        con.step = st;
        con.addRange(con.min, con.max);
    }

    public long getMinValue() {
        return min;
    }

    public long getMaxValue() {
        return max;
    }

    public long getStepSize() {
        return step;
    }

    public boolean isMandatoryStep() {
        return mandatoryStep;
    }

    public boolean isLegal(long value) {
        if (value < min || value > max) {
            return false;
        }
        return !mandatoryStep || (value - min) % step == 0;
    }

    public AxxValue createValue(Object value) {
        AxxStepInteger result = new AxxStepInteger();
        bind(result);
        result.setValue(raw(value));
        return result;
    }

    public String toString() {
        return min + ".." + max + " step " + step;
    }
}
