package no.dravivio.mgt.rule;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.rule.inf.IBusinessRule;
import no.dravivio.mgt.rule.inf.IContextProvider;

/**
 * Several business rules used as one: each is evaluated when the values it needs are there, and
 * their results are joined. Listeners of the composite listen to every rule in it.
 */
public class DefaultCompositeRule extends AbstractDefaultRule {
    private final List rules = new ArrayList();

    /**
     * Adds a rule; with unique set, not when a rule of the same class is held already (a form
     * that loads a class's rule definitions again does not get them twice).
     */
    public void addSimpleRule(IBusinessRule rule, boolean unique) {
        if (rule != null && unique) {
            synchronized (rules) {
                for (Iterator i = rules.iterator(); i.hasNext();) {
                    if (i.next().getClass() == rule.getClass()) {
                        return;
                    }
                }
            }
        }
        addSimpleRule(rule);
    }

    public void addSimpleRule(IBusinessRule rule) {
        if (rule == null) {
            return;
        }
        synchronized (rules) {
            rules.add(rule);
        }
        PropertyChangeListener[] listeners = getPropertyChangeListeners();
        for (int i = 0; i < listeners.length; i++) {
            rule.addPropertyChangeListener(listeners[i]);
        }
    }

    public List getSimpleRules() {
        synchronized (rules) {
            return new ArrayList(rules);
        }
    }

    public AttributeList evaluate(Object contextId, AttributeList inputdata, IContextProvider contextProvider, Object userData) {
        AttributeList result = null;
        Iterator iter = getSimpleRules().iterator();
        while (iter.hasNext()) {
            IBusinessRule rule = (IBusinessRule) iter.next();
            if (rule.isMandatoryAttributesAvailable(inputdata)) {
                AttributeList changed = rule.evaluate(contextId, inputdata, contextProvider, userData);
                if (changed != null) {
                    if (result == null) {
                        result = new AttributeList();
                    }
                    result.addAll(changed);
                }
            }
        }
        return result;
    }

    /**
     * @return true only when every rule returns its result synchronously
     */
    public boolean returnsSynchronousResult() {
        Iterator iter = getSimpleRules().iterator();
        while (iter.hasNext()) {
            if (!((IBusinessRule) iter.next()).returnsSynchronousResult()) {
                return false;
            }
        }
        return true;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        super.addPropertyChangeListener(listener);
        Iterator iter = getSimpleRules().iterator();
        while (iter.hasNext()) {
            ((IBusinessRule) iter.next()).addPropertyChangeListener(listener);
        }
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        super.removePropertyChangeListener(listener);
        Iterator iter = getSimpleRules().iterator();
        while (iter.hasNext()) {
            ((IBusinessRule) iter.next()).removePropertyChangeListener(listener);
        }
    }

    /**
     * @return the source attributes of all the rules
     */
    public String[] getSourceAttributeNames() {
        Set names = new LinkedHashSet();
        Iterator iter = getSimpleRules().iterator();
        while (iter.hasNext()) {
            String[] src = ((IBusinessRule) iter.next()).getSourceAttributeNames();
            if (src != null) {
                for (int i = 0; i < src.length; i++) {
                    names.add(src[i]);
                }
            }
        }
        return (String[]) names.toArray(new String[names.size()]);
    }

    /**
     * @return true when the attribute is valid for one of the rules
     */
    public boolean isValidAttribute(String attributeName) {
        Iterator iter = getSimpleRules().iterator();
        while (iter.hasNext()) {
            if (((IBusinessRule) iter.next()).isValidAttribute(attributeName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true when one of the rules has all it needs in the list
     */
    public boolean isMandatoryAttributesAvailable(AttributeList list) {
        Iterator iter = getSimpleRules().iterator();
        while (iter.hasNext()) {
            if (((IBusinessRule) iter.next()).isMandatoryAttributesAvailable(list)) {
                return true;
            }
        }
        return false;
    }

    public void handleAttributesHook(AttributeList list) {
        Iterator iter = getSimpleRules().iterator();
        while (iter.hasNext()) {
            ((IBusinessRule) iter.next()).handleAttributesHook(list);
        }
    }
}
