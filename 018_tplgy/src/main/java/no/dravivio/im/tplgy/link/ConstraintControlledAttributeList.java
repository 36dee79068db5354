package no.dravivio.im.tplgy.link;

import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;

/**
 * Convenient base class for creating/modifying <code>AttributeList</code>s
 * that need criteria to be fulfilled/applied.
 */
public abstract class ConstraintControlledAttributeList
        extends AttributeList implements ConstraintControl {
    /**
     * Kept fixed so serialized instances stay readable after compatible changes to the class.
     */
    static final long serialVersionUID = -4537418179172261907L;

    /**
     * Initializes the list with the default capacity.
     */
    public ConstraintControlledAttributeList() {
        super();
    }

    /**
     * Initializes the list with specified capacity.
     *
     * @param capacity - The initial capacity of the list
     */
    public ConstraintControlledAttributeList(int capacity) {
        super(capacity);
    }

    /**
     * Creates the list from elements in the given list.
     *
     * @param l - The source for the assets for this list
     */
    public ConstraintControlledAttributeList(AttributeList l) {
        super(l);
    }

    /**
     * Validates the attribute of given name, and returns it's value.
     * Type checking is done based on given class.
     * Standard behaviour is to throw an exception, but this may be selected
     * as not to, by overriding the method and avoiding to invoke the super class.
     * Throws all <code>IllegalArgumentException</code> by default.
     *
     * @param attName    The name of the attribute.
     * @param expectedCls The expected class.
     * @return The attribute's value.
     */
    protected Object validateAttribute(String attName,
                                       Class expectedCls)
            throws IllegalArgumentException {
        Object result = null;
        // A missing attribute and an attribute with a null value fail with different messages, so
        // a caller can tell which one happened.
        Attribute _att = this.getAttribute(attName);
        if (null == _att) {
            throw new IllegalArgumentException("Attribute '" + attName + "' cannot be null!");
        }
        // Past this check the returned value is never null.
        result = _att.getValue();
        if (null == result) {
            throw new IllegalArgumentException("Value of attribute '" + attName + "' cannot be null!");
        }
        if (!expectedCls.isInstance(result)) {
            throw new IllegalArgumentException("Invalid class: " + result.getClass().getName() +
                    ", expected " + expectedCls.getName());
        }
        return result;
    }

    /**
     * Returns MOID from given attribute, if set.
     *
     * @param attName The attribute name, eg. "PTP".
     * @return MOID if present, else null.
     */
    protected MOID getMoid(String attName) {
        // Returns null both when the attribute is absent and when its value is null. A value that
        // is not a MOID fails the cast with ClassCastException.
        MOID rc = null;
        Attribute att = this.getAttribute(attName);
        if (null != att) {
            rc = (MOID) att.getValue();
        }
        return rc;
    }
}
