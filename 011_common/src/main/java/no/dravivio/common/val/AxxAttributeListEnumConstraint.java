package no.dravivio.common.val;

/**
 * The items of an {@link AxxAttributeListEnum}: keys, each with an attribute list and a
 * description, in the order added.
 */
public class AxxAttributeListEnumConstraint extends AxxMOIDEnumConstraint {

    private static final long serialVersionUID = 1L;

    public AxxAttributeListEnumConstraint() {
        super();
    }

    public AxxAttributeListEnumConstraint(String constraintId) {
        super(constraintId);
    }

    public synchronized AxxAttributeListEnum[] getAxxValueSet() {
        return (AxxAttributeListEnum[]) super.getAxxValueSet();
    }

    protected AxxMOIDEnum[] newArray(int size) {
        return new AxxAttributeListEnum[size];
    }

    protected AxxMOIDEnum newValue() {
        return new AxxAttributeListEnum();
    }
}
