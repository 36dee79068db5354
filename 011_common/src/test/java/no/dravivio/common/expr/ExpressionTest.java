package no.dravivio.common.expr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import no.dravivio.common.javacc.ParseException;

import org.junit.Test;

/**
 * Parsing and evaluation of filter and rule expressions.
 */
public class ExpressionTest {

    private static Object eval(String expr, Map vars) throws ParseException {
        return Expression.create(expr).evaluate(vars);
    }

    @Test
    public void precedenceAndLogic() throws ParseException {
        Map vars = new HashMap();
        vars.put("a", Integer.valueOf(2));
        vars.put("b", Integer.valueOf(3));
        assertEquals(Integer.valueOf(14), eval("a + b * 4", vars));
        assertEquals(Integer.valueOf(20), eval("(a + b) * 4", vars));
        assertEquals(Boolean.TRUE, eval("a = 1 OR a = 2 AND b = 3", vars));
        assertEquals(Boolean.FALSE, eval("(a = 1 OR a = 2) AND NOT b = 3", vars));
        assertEquals(Boolean.TRUE, eval("a - -1 = 3", vars));
    }

    @Test
    public void comparisonsConvertTheRightSideToTheLeftType() throws ParseException {
        Map vars = new HashMap();
        vars.put("Severity", Long.valueOf(4));
        vars.put("NE", "NE:10.0.0.1");
        vars.put("Time", new Date(5000));
        vars.put("Flag", Boolean.TRUE);
        // the filter form written by the client: "(key op value OR ...) AND (...)"
        assertEquals(Boolean.TRUE, eval("(Severity >= 3 OR Severity < 1) AND (NE = 'NE:10.0.0.1')", vars));
        assertEquals(Boolean.TRUE, eval("Severity = '4'", vars));
        assertEquals(Boolean.TRUE, eval("Time > 4999 AND Time <= 5000", vars));
        assertEquals(Boolean.TRUE, eval("Flag = 'true' AND NE != 'x'", vars));
        // a missing variable matches no ordering, and equals only null
        assertEquals(Boolean.FALSE, eval("Missing > 1", vars));
        assertEquals(Boolean.TRUE, eval("Missing != 'x'", vars));
        // and adds as text
        assertEquals("nullx", eval("Missing + 'x'", vars));
    }

    @Test
    public void statementReadsBackAndVisitorSeesEveryVariable() throws ParseException {
        Expression e = Expression.create("Source='it''s' AND AlarmId = 7");
        assertEquals("((Source = 'it''s') AND (AlarmId = 7))", e.getStatement());
        assertEquals(e.getStatement(), Expression.create(e.getStatement()).getStatement());
        final StringBuffer names = new StringBuffer();
        e.accept(new TraversingVisitor() {
            public void visit(Variable elt) {
                names.append(elt.getName()).append(' ');
            }
        });
        assertEquals("Source AlarmId ", names.toString());
    }

    @Test
    public void malformedExpressionsAreRejected() {
        String[] bad = {"a =", "(a = 1", "a = 'x", "a # 1", "a = 1 b"};
        for (int i = 0; i < bad.length; i++) {
            try {
                Expression.create(bad[i]);
                fail("parsed: " + bad[i]);
            } catch (ParseException e) {
                // expected
            }
        }
    }
}
