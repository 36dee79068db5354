package no.dravivio.client.gui.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.common.expr.Expression;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MoAttributeList;

import org.junit.Test;

/**
 * The save check of forms: criteria over the form's attribute values.
 */
public class ExpressionValidationCallbackTest {

    /** Records the messages instead of showing them; answers warnings with a set choice. */
    private static class Recorder extends ApplicationContext {
        final List<String> shown = new ArrayList<String>();
        int warningAnswer;

        Recorder() {
            super("FormTest", Object.class);
        }

        public void initialize() {
        }

        public void showErrorDialog(String msg) {
            shown.add("error:" + msg);
        }

        public int showWarningDialog(String msg, int type) {
            shown.add("warn:" + msg);
            return warningAnswer;
        }

        public void showMessageDialog(String msg) {
            shown.add("info:" + msg);
        }
    }

    private static MoAttributeList[] form(int speed, String mode) {
        MoAttributeList l = new MoAttributeList(MOID.createMOID("MOID[a.b.Port,1,R]"));
        l.add(new Attribute("Speed", Integer.valueOf(speed)));
        l.add(new Attribute("Mode", mode));
        return new MoAttributeList[] {l};
    }

    @Test
    public void errorStopsOnlyWhenItsConditionHolds() throws Exception {
        ExpressionValidationCallback cb = new ExpressionValidationCallback();
        cb.addValidationCriteria(Expression.create("Mode = 'fixed'"), Expression.create("Speed > 10"), null, null, "Too slow");
        Recorder ctx = new Recorder();
        assertTrue(cb.validate(ctx, form(5, "auto")));
        assertTrue(cb.validate(ctx, form(100, "fixed")));
        assertEquals(0, ctx.shown.size());
        assertFalse(cb.validate(ctx, form(5, "fixed")));
        assertEquals("[error:Too slow]", ctx.shown.toString());
    }

    @Test
    public void warningLetsTheUserChooseAndInformationOnlyShows() throws Exception {
        ExpressionValidationCallback cb = new ExpressionValidationCallback();
        cb.addValidationCriteria(null, Expression.create("Speed > 10"), "Slow, save anyway?", null, null);
        cb.addValidationCriteria(null, Expression.create("Mode = 'auto'"), null, "Mode is not auto", null);
        Recorder ctx = new Recorder();
        ctx.warningAnswer = javax.swing.JOptionPane.CANCEL_OPTION;
        assertFalse(cb.validate(ctx, form(5, "fixed")));
        ctx.warningAnswer = javax.swing.JOptionPane.OK_OPTION;
        assertTrue(cb.validate(ctx, form(5, "fixed")));
        assertEquals("[warn:Slow, save anyway?, warn:Slow, save anyway?, info:Mode is not auto]", ctx.shown.toString());
    }
}
