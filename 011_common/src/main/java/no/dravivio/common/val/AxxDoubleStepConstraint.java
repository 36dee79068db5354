package no.dravivio.common.val;

/**
 * Legal values of an {@link AxxStepDouble}: min..max in steps of a step size from min. With the
 * step not mandatory, any value of the range is legal.
 */
public class AxxDoubleStepConstraint extends AxxDoubleConstraint {

    private static final long serialVersionUID = 1L;

    /** Tolerance for being on a step, relative to the step size. */
    private static final double EPSILON = 1e-9;

    private double min = 0;
    private double max = 0;
    private double step = 1;
    private final boolean mandatoryStep;

    /**
     * @param constraintId the id
     * @param mandatoryStep whether only values on a step are legal
     */
    public AxxDoubleStepConstraint(String constraintId, Boolean mandatoryStep) {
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
    public void parseDoubleConstraint(AxxDoubleStepConstraint con, String val, String step) {
        int dots = val.indexOf("..");
        if (dots < 0) {
            throw new NumberFormatException("Range \"" + val + "\" is not min..max");
        }
        double lo = Double.parseDouble(val.substring(0, dots).trim());
        double hi = Double.parseDouble(val.substring(dots + 2).trim());
        double st = Double.parseDouble(step.trim());
        if (!(st > 0)) {
            throw new NumberFormatException("Step " + step + " is not positive");
        }
        con.min = Math.min(lo, hi);
        con.max = Math.max(lo, hi);
        con.step = st;
        con.addRange(con.min, con.max);
    }

    public double getMinValue() {
        return min;
    }

    public double getMaxValue() {
        return max;
    }

    public double getStepSize() {
        return step;
    }

    public boolean isLegal(double value) {
        if (value < min || value > max) {
            return false;
        }
        if (!mandatoryStep) {
            return true;
        }
        double steps = (value - min) / step;
        return Math.abs(steps - Math.rint(steps)) < EPSILON;
    }

    public AxxValue createValue(Object value) {
        AxxStepDouble result = new AxxStepDouble();
        bind(result);
        result.setValue(raw(value));
        return result;
    }

    public String toString() {
        return min + ".." + max + " step " + step;
    }
}
