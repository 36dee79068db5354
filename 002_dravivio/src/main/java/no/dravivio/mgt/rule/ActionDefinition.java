/*
 * Serializable description of one rule action. The when, enabled and visible conditions are parsed
 * from strings into Expressions through BusinessRuleDefinition.toExpression, so those setters can
 * throw ParseException. Access and value are stored as the raw strings given. toString joins
 * whichever parts are set into one compact line.
 */
package no.dravivio.mgt.rule;

import java.io.Serializable;

import no.dravivio.common.expr.Expression;
import no.dravivio.common.javacc.ParseException;

public class ActionDefinition implements Serializable {
    
    private static final long serialVersionUID = 1L;
    /**
     * The three Expression fields are only ever set through their setters, which parse the string
     * they are given.
     */
    private Expression when;
    private Expression enabled;
    private Expression visible;
    private String access;
    private String value;

    public String getAccess() {
        return access;
    }

    public void setAccess(String access) {
        this.access = access;
    }

    public Expression getEnabled() {
        return enabled;
    }

    public void setEnabled(String enable) throws ParseException {
        this.enabled = BusinessRuleDefinition.toExpression(enable);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Expression getVisible() {
        return visible;
    }

    public void setVisible(String visible) throws ParseException {
        this.visible = BusinessRuleDefinition.toExpression(visible);
    }

    public Expression getWhen() {
        return when;
    }

    public void setWhen(String when) throws ParseException {
        this.when = BusinessRuleDefinition.toExpression(when);
    }

    /**
     * Appends only the non-null parts, always in the order when, value, enabled, visible, access.
     * Only the when part is followed by a space. Example: with when and value "1" set, the result
     * is when(<expression>) value="1".
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        if (when != null) {
            sb.append("when(").append(when).append(") ");
        }
        if (value != null) {
            sb.append("value=\"").append(value).append("\"");
        }
        if (enabled != null) {
            sb.append("enabled=\"").append(enabled).append("\"");
        }
        if (visible != null) {
            sb.append("visible=\"").append(visible).append("\"");
        }
        if (access != null) {
            sb.append("access=\"").append(access).append("\"");
        }

        return sb.toString();
    }
}
