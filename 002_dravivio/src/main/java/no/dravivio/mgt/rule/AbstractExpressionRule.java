/*
 * Rule base configured from an AttributeList that holds "sources" (comma-separated), "destination"
 * and an optional "expression". The hook splits and trims the sources and stores them with the
 * destination in the rule definition. It parses the expression once, and evaluateBooleanExpression
 * later runs it as a yes-or-no guard against input data.
 */
package no.dravivio.mgt.rule;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import no.dravivio.common.Logger;
import no.dravivio.common.expr.Expression;
import no.dravivio.common.javacc.ParseException;
import no.dravivio.mgt.AttributeList;

public abstract class AbstractExpressionRule extends AbstractDefaultRule {

    /**
     * Protected and static, so subclasses share this logger; it hides the private logger of the
     * superclass.
     */
    protected static final Logger log = Logger.getLogger();
    /**
     * Null means there is no condition, and the guard then always passes.
     */
    protected Expression exp = null;

    public void handleAttributesHook(AttributeList params) {
        // Example: sources "a, b ,c" becomes {"a","b","c"}, and a single " a " becomes {"a"}.
        String srcAtts = (String)params.getValue("sources");
        String dstAtts = (String)params.getValue("destination");
        String expr = (String)params.getValue("expression");

        // Both checks run before anything is stored, so a missing parameter leaves the definition
        // unchanged.
        if (srcAtts == null)
            throw new IllegalArgumentException("Parameter missing:sources");

        if (dstAtts == null)
            throw new IllegalArgumentException("Parameter missing:destination");

        String[] srcAttsHolder = null;

        StringTokenizer tkn = new StringTokenizer(srcAtts, ",");

        if (tkn.countTokens() > 1) {
            List<String> holder = new ArrayList<String>();
            while (tkn.hasMoreTokens()) {
                String next_token = tkn.nextToken();
                holder.add(next_token.trim());
            }

            srcAttsHolder = new String[holder.size()];
            srcAttsHolder = holder.toArray(srcAttsHolder);
        }
        else {
            srcAttsHolder = new String[] {srcAtts.trim()};
        }
        setSourceAttNames(srcAttsHolder);
        setDestAttName(dstAtts);

        // With no expression parameter, exp keeps any earlier value. On a parse error, the sources
        // and destination have already been stored when the IllegalArgumentException is thrown.
        if (expr != null) {
            try {
                exp = Expression.create(expr);
            } catch (ParseException pe) {
                log.warn("Expression parse error : '" + expr + "'", pe);
                throw new IllegalArgumentException("Expression parse error : '" + expr + "'", pe);
            }
        }
    }

    /**
     * Runs the expression with the input list's map as its variables. A null or non-Boolean result
     * fails inside the try block, and like any other failure it is logged and yields false.
     */
    protected boolean evaluateBooleanExpression(AttributeList inputdata) {

        if (exp == null) return true;

        try {
            // evaluate boolean expression with input data
            Boolean expression_result = (Boolean) exp.evaluate(inputdata.getMap());
            return expression_result.booleanValue();
        } catch (Exception ex) {
            log.error("evaluateBooleanExpression failed.",ex);
        }

        return false;
    }


}
