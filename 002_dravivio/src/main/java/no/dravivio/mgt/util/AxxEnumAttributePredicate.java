package no.dravivio.mgt.util;

import no.dravivio.common.val.AxxEnum;

/**
 * An implementation of {@link AttributePredicate} for attributes of type <code>AxxEnum</code>. Evaluates if a given
 * discriminator
 * value equals the value of a given <code>AxxEnum</code> attribute value.
 */
public class AxxEnumAttributePredicate extends AttributePredicate {
    /** The discriminating value to be used. */
    protected int discriminatingValue;

    /**
     * Constructor.
     *
     * @param name        Name of attribute.
     * @param resultIfNull Returned value if no attribute value is present.
     * @param discriminator   A discriminating value to be used.
     */
    public AxxEnumAttributePredicate(String name, boolean resultIfNull, int discriminator) {
        // resultIfNull is returned when the attribute is missing or has a null value.
        super(name, resultIfNull);
        this.discriminatingValue = discriminator;
    }

    @Override
    protected boolean evaluateAttribute(Object value) {
        return evaluateAttribute(this.discriminatingValue, value);
    }

    /**
     * Evaluates the given value into a <code>boolean</code> based on the discrimination criteria.
     *
     * @param discriminateBy A <code>int</code> discrimating value.
     * @param value      The value. Expecting this to be of Type <code>{@link AxxEnum}</code>.
     * @return If the discriminating value provided and the value is equal, <code>true</code>, <code>false</code> otherwise.
     */
    public boolean evaluateAttribute(int discriminateBy, Object value) {
        // Value must be an AxxEnum, otherwise this throws ClassCastException. Through evaluate it
        // is never null. A direct call with null throws NullPointerException.
        AxxEnum axxEnum = (AxxEnum) value;
        return axxEnum.value() == discriminateBy;
    }
}
