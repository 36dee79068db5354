package no.dravivio.common.val;

/**
 * A key out of a list of keyed attribute lists, the items of an
 * {@link AxxAttributeListEnumConstraint}. The label of a value is the attribute list of its item.
 */
public class AxxAttributeListEnum extends AxxMOIDEnum {

    private static final long serialVersionUID = 1L;

    public AxxAttributeListEnum() {
        super();
    }
}
