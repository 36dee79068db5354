package no.dravivio.mgt;

/**
 * A parameter of an MBean operation: name, type and, optionally, the id of its constraint.
 */
public class MBeanParameterInfo extends MBeanFeatureInfo {

    private static final long serialVersionUID = 1L;

    private final String type;
    private final String constraintId;

    public MBeanParameterInfo(String name, String type, String description) {
        this(name, type, description, null);
    }

    public MBeanParameterInfo(String name, String type, String description, String constraintId) {
        super(name, description);
        this.type = type;
        this.constraintId = constraintId;
    }

    public String getType() {
        return type;
    }

    public String getConstraintId() {
        return constraintId;
    }
}
