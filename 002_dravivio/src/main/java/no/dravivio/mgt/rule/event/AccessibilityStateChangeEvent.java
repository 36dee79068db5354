package no.dravivio.mgt.rule.event;

import java.beans.PropertyChangeEvent;

/**
 * Fired by a business rule when the access of an attribute changes (new value: an Integer of access bits, 0 hides it, bit 2 allows writing). The source is the context the
 * rule was evaluated for, the property name the attribute's name.
 */
public class AccessibilityStateChangeEvent extends PropertyChangeEvent {
    private static final long serialVersionUID = 1L;

    private Object userData;

    public AccessibilityStateChangeEvent(Object contextId, String attributeName, Object oldValue, Object newValue) {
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
