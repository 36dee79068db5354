/*
 * Evaluates a BusinessRuleDefinition against a list of attribute values and applies its actions.
 * The configured source attributes become expression variables, and the main expression is
 * evaluated once per call. Each action's when clause, or failing that the main result, decides
 * whether the action fires. A firing action may change the enabled state, visibility, access and
 * value of a destination context, each reported through the inherited property change methods.
 * Value changes are also collected and returned, and the rule is marked as returning synchronous
 * results exactly when some action carries a value.
 */
package no.dravivio.mgt.rule;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import no.dravivio.common.Logger;
import no.dravivio.common.StringUtil;
import no.dravivio.common.config.ContId;
import no.dravivio.common.expr.Expression;
import no.dravivio.common.val.AxxValue;
import no.dravivio.common.val.AxxValueConstraint;
import no.dravivio.common.val.ConstraintRepository;
import no.dravivio.common.val.ConstraintRepositoryImpl;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanAttributeInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.rule.inf.IContextProvider;

public class ExpressionRule extends AbstractDefaultRule {

    private static final Logger log = Logger.getLogger();

    /**
     * super must run first because hasSynchronousResults reads the definition through
     * getRuleDefinition.
     */
    @Override
    public void setRuleDefinition(BusinessRuleDefinition ruleDefinition) {
        super.setRuleDefinition(ruleDefinition);
        super.setReturnSynchronousResult(hasSynchronousResults());
    }

    @Override
    public AttributeList evaluate(Object sourceContext, AttributeList attributeList, IContextProvider callback, Object userData) {

        BusinessRuleDefinition ruleDef = getRuleDefinition();
        Map<String, Object> vars = convertToMap(attributeList, ruleDef);
        Object exprResult = null;
        Expression expr = ruleDef.getExpr();
        if (expr != null) {
            exprResult = expr.evaluate(vars);
        }
        AttributeList changedAttributes = new AttributeList();
        Iterator<ActionDefinition> iter = ruleDef.getActions().iterator();
        while (iter.hasNext()) {
            ActionDefinition action = iter.next();
            Expression when = action.getWhen();
            // With a main expression, an action that has a when clause fires only if both results
            // are equal, e.g. expr "RED" and when "RED". Without a main expression, the when
            // result must print as "true" (case ignored), so a null result counts as false. With
            // no when clause, the main result is read the same way, and with neither the action
            // always fires.
            boolean triggerAction;
            if (when != null) {
                Object whenResult = when.evaluate(vars);
                if (exprResult != null) { // if we have a expression - The when should reflect this
                    triggerAction = exprResult.equals(whenResult);
                } else {
                    triggerAction = Boolean.valueOf(String.valueOf(whenResult));
                }
            } else if (exprResult != null) {
                // use expression evaluation result
                triggerAction = Boolean.valueOf(String.valueOf(exprResult));
            } else {
                triggerAction = true;
            }
            if (triggerAction) {
                Expression enabledExpr = action.getEnabled();
                Expression visibleExpr = action.getVisible();
                String accessStr = action.getAccess();
                String valueStr = action.getValue();
                // Changes go to the source context unless a destination context class is
                // configured and a matching context exists.
                Object destContextId = sourceContext;
                // if we have a destination context, find it...
                String destContext = getDestinationContext();
                if (destContext != null) {
                    // Picks the first context whose MOID class name equals the configured
                    // destination context; if none matches, the source context stays the target.
                    Object[] contexts = callback.getContexts();
                    for (int i = 0; i < contexts.length; i++) {
                        Object ctx = contexts[i];
                        MOID ctxMoid = callback.getMOID(ctx);
                        if (ctxMoid != null && ctxMoid.getClassname().equals(destContext)) {
                            destContextId = ctx;
                            break;
                        }
                    }
                }
                if (enabledExpr != null) {
                    Object enabledResult = enabledExpr.evaluate(vars);
                    // String.valueOf followed by Boolean.valueOf means only "true" in any case
                    // enables; null or any other result disables.
                    Boolean enabledVal = Boolean.valueOf(String.valueOf(enabledResult));
                    propertyStateChange(destContextId, enabledVal, userData);
                }
                if (visibleExpr != null) {
                    Object visibleResult = visibleExpr.evaluate(vars);
                    Boolean visibleVal = Boolean.valueOf(String.valueOf(visibleResult));
                    propertyVisibilityChange(destContextId, visibleVal, userData);
                }
                if (accessStr != null) {
                    setAccess(destContextId, userData, accessStr);
                }
                if (valueStr != null) {
                    // The source MOID selects the constraint repository used for new(...) values.
                    MOID sourceMoid = callback.getMOID(sourceContext);
                    Attribute setAtt = setValue(sourceMoid, destContextId, userData, valueStr, attributeList);
                    // Only a value that actually changed is added to the returned list.
                    if (setAtt != null) {
                        changedAttributes.add(setAtt);
                    }
                }
            }
        }
        return changedAttributes;
    }

    /**
     * An access string that MBeanAttributeInfo.toAccess rejects is logged and replaced by access
     * code 1.
     */
    private void setAccess(Object context, Object userData, String value) {
        int access;
        try {
            access = MBeanAttributeInfo.toAccess(value);
        } catch (IllegalArgumentException iae) {
            log.warn("Access parameter " + value + "\" is not a valid. Please check business rule configuration.", iae);
            access = 1;
        }
        propertyAccessibilityStateChange(context, new Integer(access), null, userData);
    }

    /**
     * Only attributes listed as sources become variables, keyed by their own names; with no
     * sources the map is empty and the expressions see no variables.
     */
    private Map<String, Object> convertToMap(AttributeList attributeList, BusinessRuleDefinition ruleDef) {
        Map<String, Object> exprVars = new HashMap<String, Object>();
        String[] sources = ruleDef.getSources();
        // fill the expression variable map
        for (int i = 0; sources != null && i < sources.length; i++) {
            Attribute attribute = attributeList.getAttribute(sources[i]);
            exprVars.put(attribute.getName(), attribute.getValue());
        }
        return exprVars;
    }

    /**
     * Compares against the current value of the destination attribute. A value like
     * "new(color=red)" builds a value from constraint "color" with default "red", while
     * "new(color)" uses the current value as default. Any other string is converted to the type of
     * the current value. It sends a change notification and returns a new Attribute only when the
     * value differs; otherwise it returns null.
     */
    private Attribute setValue(MOID sourceMoid, Object destContext, Object userData, String value,
            AttributeList attributeList) {
        Object orig = attributeList.getValue(getDestinationAttributeName());

        Object newv = null;
        // a value of the form new(constraintId[=default]) creates a value from a constraint
        if (value != null && sourceMoid != null && value.matches("new\\(.*\\)")) {
            ContId contId = new ContId(sourceMoid.getResourceId().getId());
            ConstraintRepository rep = ConstraintRepositoryImpl.getInstance(contId);
            if (rep != null) {
                // Strips "new(" and the closing parenthesis before splitting the id from the
                // default.
                String constraintSpec = value.substring(4, value.length() - 1).trim();
                String[] split = StringUtil.split(constraintSpec, "=");
                String cid = split[0];
                AxxValueConstraint con = (AxxValueConstraint)rep.get(cid);
                if (con != null) {
                    Object defVal = orig;
                    if (split.length > 1) {
                        defVal = split[1];
                    }
                    newv = con.createValue(defVal);
                }
            }
        }
        // Reached when the value is not new(...), when no repository or constraint matched, or
        // when the constraint produced null.
        if (newv == null) {
            //if the original value is null, then assume ""
            orig = orig == null ? "" : orig;
            newv = resolveValue(orig, value);
        }

        // orig can be null here only when the constraint built the value, so the first test keeps
        // equals from being called on null.
        if ((orig == null && newv != null) || !orig.equals(newv)) {
            propertyValueChange(destContext, newv, orig, userData);
            return new Attribute(getDestinationAttributeName(), newv);
        }
        return null;
    }

    /**
     * An AxxValue is cloned and the clone is given the string. Anything else is rebuilt through a
     * one-String constructor of its class, e.g. Integer 5 with "7" gives Integer 7, and a String
     * "" gives the new string itself. If construction fails the original is returned, so setValue
     * sees no change.
     */
    private Object resolveValue(Object originalValue, String newValue) {
        Object newObject = null;
        if (originalValue instanceof AxxValue) {
            AxxValue clone = (AxxValue)((AxxValue)originalValue).clone();
            clone.setValue(newValue);
            newObject = clone;
        } else {
            newObject = getByReflection(originalValue.getClass().getName(), newValue);
        }
        return (newObject != null ? newObject : originalValue);
    }


    /**
     * Looks up a public constructor taking String, since value is a String. Any failure, including
     * a missing class or constructor, is logged and yields null.
     */
    private Object getByReflection(String classname, String value) {
        String defaultType = value.getClass().getName();
        Object retValue = null;
        try {
            Class<?> clazz = Class.forName(classname);
            if (clazz != null) {
                Constructor<?> constr = clazz.getConstructor(new Class[] { value.getClass() });
                if (constr != null) {
                    retValue = constr.newInstance(new Object[] { value });
                }
            }
        } catch (Throwable t) {
            log.error("SwitchAttributeValueRule failed. Not able to create " + classname + "(" + defaultType + ")");
        }
        return retValue;
    }

    /**
     * @return true if any of the actions has a value.
     */
    private boolean hasSynchronousResults() {
        // Any action with a value string makes the rule report synchronous results; enabled,
        // visible and access settings alone do not.
        Iterator<ActionDefinition> iter = getRuleDefinition().getActions().iterator();
        while (iter.hasNext()) {
            ActionDefinition action = iter.next();
            if (action.getValue() != null) {
                return true;
            }
        }
        return false;
    }


}
