package no.dravivio.client.gui.forms;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.common.Logger;
import no.dravivio.common.expr.Expression;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.MoAttributeList;

/**
 * The save check of a form made of the form's validation elements. Each criterion is checked
 * when its "when" expression holds (or always without one), with the attribute values of the
 * form by name as variables. A criterion that does not hold shows its message: an error message
 * stops the save, a warning lets the user choose, an information message is only shown.
 */
public class ExpressionValidationCallback implements IFormCallback {

    private static class Criterion {
        Expression when;
        Expression valid;
        String warnMsg;
        String infoMsg;
        String errorMsg;
    }

    private List<Criterion> criteria = new ArrayList<Criterion>();

    public void addValidationCriteria(Expression when, Expression valid, String warnMsg, String infoMsg, String errorMsg) {
        Criterion c = new Criterion();
        c.when = when;
        c.valid = valid;
        c.warnMsg = warnMsg;
        c.infoMsg = infoMsg;
        c.errorMsg = errorMsg;
        criteria.add(c);
    }

    public boolean isEmpty() {
        return criteria.isEmpty();
    }

    /**
     * The attribute values of the form by name.
     */
    static Map variables(MoAttributeList[] attributes) {
        Map vars = new HashMap();
        if (attributes != null) {
            for (int i = 0; i < attributes.length; i++) {
                if (attributes[i] == null) {
                    continue;
                }
                for (Iterator it = attributes[i].iterator(); it.hasNext();) {
                    Attribute a = (Attribute) it.next();
                    vars.put(a.getName(), a.getValue());
                }
            }
        }
        return vars;
    }

    private static boolean holds(Expression e, Map vars) {
        if (e == null) {
            return true;
        }
        Object r = e.evaluate(vars);
        return Boolean.TRUE.equals(r) || (r instanceof String && Boolean.valueOf((String) r).booleanValue());
    }

    public boolean validate(ApplicationContext appContext, MoAttributeList[] attributes) {
        Map vars = variables(attributes);
        for (Iterator<Criterion> i = criteria.iterator(); i.hasNext();) {
            Criterion c = i.next();
            try {
                if (!holds(c.when, vars) || holds(c.valid, vars)) {
                    continue;
                }
            } catch (Throwable t) {
                Logger.getLogger().warn("Unable to evaluate form validation", t);
                continue;
            }
            if (c.errorMsg != null) {
                appContext.showErrorDialog(c.errorMsg);
                return false;
            }
            if (c.warnMsg != null) {
                if (appContext.showWarningDialog(c.warnMsg, JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
                    return false;
                }
            } else if (c.infoMsg != null) {
                appContext.showMessageDialog(c.infoMsg);
            }
        }
        return true;
    }

    public void preSave(ApplicationContext appContext, MoAttributeList[] attributes) {
    }

    public void postSave(ApplicationContext appContext, MoAttributeList[] attributes) {
    }
}
