package no.dravivio.mgt.rule.event;

import java.beans.PropertyChangeEvent;

/**
 * Fired by a business rule when an attribute is shown or hidden (new value: a Boolean, true for visible). The source is the context the
 * rule was evaluated for, the property name the attribute's name.
 */
public class AttributeVisibilityChangeEvent extends PropertyChangeEvent {
    private static final long serialVersionUID = 1L;

    private Object userData;

    public AttributeVisibilityChangeEvent(Object contextId, String attributeName, Object oldValue, Object newValue) {
        super(contextId, attributeName, oldValue, newValue);
    }

    /**
     * @return the data the caller of the rule's evaluation passed along
     */
    public Object getUserData() {
        return userData;
    }

    public void setUserData(Object userData) {
        this.userData = userData;
    }
}
