package no.dravivio.mgt.rule.inf;

import java.beans.PropertyChangeListener;

import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.rule.BusinessRuleDefinition;

/**
 * A business rule: from the values of its source attributes it works out changes to a
 * destination attribute (its value, visibility, state or access), returned or fired as property
 * change events to the listeners.
 */
public interface IBusinessRule {

    /**
     * @param contextId       the context the values come from
     * @param inputdata       the values of the source attributes
     * @param contextProvider the contexts the rule may look into
     * @param userData        passed on with the events fired
     * @return the attributes changed, or null
     */
    AttributeList evaluate(Object contextId, AttributeList inputdata, IContextProvider contextProvider, Object userData);

    /**
     * @return true when evaluate returns the changes; false when they come as events only
     */
    boolean returnsSynchronousResult();

    void addPropertyChangeListener(PropertyChangeListener listener);

    void removePropertyChangeListener(PropertyChangeListener listener);

    String getDestinationAttributeName();

    String[] getSourceAttributeNames();

    /**
     * @return true for the rule's source and destination attributes
     */
    boolean isValidAttribute(String attributeName);

    /**
     * @return true when the list holds every source attribute
     */
    boolean isMandatoryAttributesAvailable(AttributeList list);

    /**
     * Receives the parameters given with the rule in the configuration.
     */
    void handleAttributesHook(AttributeList params);

    void setRuleDefinition(BusinessRuleDefinition definition);

    BusinessRuleDefinition getRuleDefinition();
}
