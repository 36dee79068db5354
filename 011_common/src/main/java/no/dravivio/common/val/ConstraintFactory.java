package no.dravivio.common.val;

/**
 * A "factory" entry of a constraints configuration: makes the constraint of its id anew for a
 * context, e.g. from the current state of an equipment.
 */
public interface ConstraintFactory {

    /**
     * @param context what the constraint is made for
     * @return the constraint, or null
     */
    public AxxValueConstraint createConstraint(ConstraintFactoryContext context);

    public String getConstraintId();

    public void setConstraintId(String constraintId);

    /**
     * @param seconds how long a constraint made may be reused
     */
    public void setTimeToLive(int seconds);

    /**
     * @param name parameter name from the configuration
     * @param value its value
     */
    public void addParameterValue(String name, String value);
}
