/*
 * Base class for business rules. It holds a BusinessRuleDefinition that names the source
 * attributes, the destination attribute and the destination context, and it keeps a list of
 * PropertyChangeListeners. Its helper methods build value, visibility, accessibility and
 * enabled-state events for the destination attribute and deliver them to every registered
 * listener. Subclasses implement evaluate. The constructors and the protected setters fill the
 * definition, and setRuleDefinition replaces it while keeping earlier values for fields the new
 * one leaves null. Further helpers map between a context provider's context ids and their MOIDs.
 */
package no.dravivio.mgt.rule;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import no.dravivio.common.Logger;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxEnumConstraint;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.rule.event.AccessibilityStateChangeEvent;
import no.dravivio.mgt.rule.event.AttributeStateChangeEvent;
import no.dravivio.mgt.rule.event.AttributeValueChangeEvent;
import no.dravivio.mgt.rule.event.AttributeVisibilityChangeEvent;
import no.dravivio.mgt.rule.inf.IBusinessRule;
import no.dravivio.mgt.rule.inf.IContextProvider;

public abstract class AbstractDefaultRule implements IBusinessRule {
    private static final Logger log = Logger.getLogger();

    /**
     * Listeners are called in the order they were registered. Duplicates are not filtered, so a
     * listener added twice is called twice.
     */
    private List<PropertyChangeListener> eventListenerList = new ArrayList<PropertyChangeListener>();
    /**
     * Defaults to true until a subclass or configuration calls setReturnSynchronousResult.
     */
    private boolean returnsSynchronousResult = true;
    private BusinessRuleDefinition ruleDefinition = null;

    /**
     * Each instance starts with its own definition, named after the concrete subclass.
     */
    public AbstractDefaultRule() {
        ruleDefinition = new BusinessRuleDefinition(getClass().getName());
    }

    public AbstractDefaultRule(String[] sourceAttNames, String destAttName){
        // Calls this() first so the definition exists before the setters write into it.
        this();
        setSourceAttNames(sourceAttNames);
        setDestAttName(destAttName);
    }

    public String getDestinationAttributeName() {
        return ruleDefinition.getDestination();
    }

    public String getDestinationContext() {
        return ruleDefinition.getDestinationContext();
    }

    public String[] getSourceAttributeNames(){
        return ruleDefinition.getSources();
    }

    /**
     * Example: with sources {"a","b"} and destination "c", "b" and "c" give true and "d" gives
     * false. attributeName must not be null, because equals is called on it.
     */
    public boolean isValidAttribute(String attributeName) {
        if(attributeName.equals(getDestinationAttributeName()))
            return true;

        // With null sources the loop is skipped, so only the destination name can match.
        for (int i = 0; getSourceAttributeNames() != null && i < getSourceAttributeNames().length; i++)
            if(attributeName.equals(getSourceAttributeNames()[i]))
                return true;

        return false;
    }

    /**
     * Requires every source attribute to be present in the list. A rule with null or empty sources
     * always passes.
     */
    public boolean isMandatoryAttributesAvailable(AttributeList list) {
        String[] attributes = getSourceAttributeNames();

        for (int i = 0; attributes != null && i < attributes.length; i++)
            if(list.getAttribute(attributes[i]) == null)
                return false;

        return true;
    }
     
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        eventListenerList.add(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        eventListenerList.remove(listener);
    }

    /**
     * Returns a copy, so changing the listener list afterwards does not affect the returned array.
     */
    public PropertyChangeListener[] getPropertyChangeListeners() {
        return eventListenerList.toArray(new PropertyChangeListener[eventListenerList.size()]);
    }

    /**
     * Delivers to a snapshot, so a listener that adds or removes listeners while being called does
     * not disturb the loop. If a listener throws, the rest receive nothing.
     */
    public void firePropertyChange(PropertyChangeEvent event) {
        PropertyChangeListener[] list = getPropertyChangeListeners();
        for ( int i = 0; i < list.length; i++)
            list[i].propertyChange(event);
    }

    /**
     * Each of the four property* methods keys its event by context id and by the destination
     * attribute name, attaches userData, and fires the event to all listeners.
     */
    public void propertyValueChange(Object contextId, Object newValue, Object oldValue, Object userData) {
        if (log.isDebugEnabled())
            logFiredEvent("propertyValueChange");

        AttributeValueChangeEvent event = new AttributeValueChangeEvent(contextId, getDestinationAttributeName(), 
                oldValue, newValue);
        event.setUserData(userData);
        firePropertyChange(event);
    }

    public void propertyVisibilityChange(Object contextId, boolean visible, Object userData) {
        if (log.isDebugEnabled())
            logFiredEvent("propertyVisibilityChange");

        // Visibility and enabled-state events carry null as the old value and the boolean, boxed,
        // as the new value.
        AttributeVisibilityChangeEvent event = 
                        new AttributeVisibilityChangeEvent(contextId, getDestinationAttributeName(), null, 
                        new Boolean(visible));
        event.setUserData(userData);
        firePropertyChange(event);
    }

    public void propertyAccessibilityStateChange(Object contextId, Object newValue, Object oldValue, Object userData) {
        if (log.isDebugEnabled())
            logFiredEvent("propertyAccessibilityStateChange");

        AccessibilityStateChangeEvent event = new AccessibilityStateChangeEvent(contextId,
                    getDestinationAttributeName(), oldValue, newValue);
        event.setUserData(userData);
        firePropertyChange(event);
    }
    
    public void propertyStateChange(Object contextId, boolean enabled, Object userData) {
        if (log.isDebugEnabled())
            logFiredEvent("propertyStateChange");

        AttributeStateChangeEvent event = new AttributeStateChangeEvent(contextId, getDestinationAttributeName(),
                                null, new Boolean(enabled));
        event.setUserData(userData);
        firePropertyChange(event);
    }

    /**
     * The log label is "mbean:destination" when the definition names an MBean, for example "X:y",
     * and the rule class name otherwise.
     */
    private void logFiredEvent(String event) {
        String rule = getRuleDefinition().getMBean();
        if (rule != null)
            rule = rule + ":" + getRuleDefinition().getDestination();
        else
            rule = getRuleDefinition().getRuleClassName();

        log.debug("fire " + event +"(" + rule + ")");
    }

    public abstract AttributeList evaluate(Object contextId,
                                           AttributeList inputdata,
                                           IContextProvider contextProvider,
                                           Object userData);

    public boolean returnsSynchronousResult() {
        return returnsSynchronousResult;
    }

    public void setReturnSynchronousResult(boolean synchronousResult) {
        returnsSynchronousResult = synchronousResult;
    }

    /**
     * Returns null when newId already equals the existing constraint id, meaning nothing changes.
     * Otherwise it builds an enum with the new constraint and the same container, and copies the
     * old value only if the new constraint contains it. Both arguments must be non-null.
     */
    protected AxxEnum changeEnumId(AxxEnum existingValue, String newId) {
        AxxEnum result = null;
        if (!newId.equals(existingValue.getConstraintId())) {

            result = new AxxEnum(newId, existingValue.getContainerId());
            AxxEnumConstraint enumConstr =
                (AxxEnumConstraint)result.getConstraint();

            if (enumConstr.containsValue(existingValue.value()))
                result.setValue(existingValue.value());
        }

        return result;
    }

    /**
     * Empty by default; subclasses override it to read their configuration parameters.
     */
    public void handleAttributesHook(AttributeList list) {
    }

    /**
     * Fills sources, destination and destination context from the current definition wherever the
     * new one has null, then adopts the new object. The argument itself is modified. Example: the
     * current destination is "c" and the new definition has sources {"a"} and a null destination,
     * so the result has sources {"a"} and destination "c".
     */
    public void setRuleDefinition(BusinessRuleDefinition ruleDefintion) {
        BusinessRuleDefinition existingDef = ruleDefinition;

        if(ruleDefintion.getSources() == null && existingDef.getSources() != null)
            ruleDefintion.setSources(existingDef.getSources());

        if(ruleDefintion.getDestination() == null && existingDef.getDestination() != null)
            ruleDefintion.setDestination(existingDef.getDestination());

        if(ruleDefintion.getDestinationContext() == null && existingDef.getDestinationContext() != null)
            ruleDefintion.setDestinationContext(existingDef.getDestinationContext());

        ruleDefinition = ruleDefintion;
    }

    /**
     * Produces one MOID per context, in the order of getContexts, so a list index matches the same
     * context array index. Null MOIDs are added as well. If getContexts returns null, the list is
     * empty.
     */
    protected List<MOID> getContextMoids(IContextProvider contextProvider) {
        List<MOID> result = new ArrayList<MOID>();
        Object[] contexts = contextProvider.getContexts();

        if(contexts != null) {
            for (int i = 0; i < contexts.length; i++) {
                Object contextId = contexts[i];
                MOID contextMoid = contextProvider.getMOID(contextId);
                result.add(contextMoid);
            }
        }

        return result;
    }

    /**
     * Calls getContexts again and relies on it returning the same order as the call inside
     * getContextMoids.
     */
    protected Object getContextIdForMoid(MOID contextMoid, IContextProvider contextProvider) {
        Object contextId = null;
        List<MOID> contextMoids = getContextMoids(contextProvider);

        int idx = contextMoids.indexOf(contextMoid);

        // If the provider has contexts but none maps to the MOID, the result is null. If the
        // provider has no contexts at all, the MOID itself serves as the context id.
        if (idx != -1)
            contextId = contextProvider.getContexts()[idx];

        else if (contextProvider.getContexts() == null)
            contextId = contextMoid;

        return contextId;
    }

    /**
     * Both setters write into whichever definition is current, which after setRuleDefinition is
     * the replacement object.
     */
    protected void setSourceAttNames(String[] sourceAttNames) {
        ruleDefinition.setSources(sourceAttNames);
    }
    protected void setDestAttName(String destAttName) {
        ruleDefinition.setDestination(destAttName);
    }

    public BusinessRuleDefinition getRuleDefinition() {
        return ruleDefinition;
    }
}
