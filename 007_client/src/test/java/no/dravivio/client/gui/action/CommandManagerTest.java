package no.dravivio.client.gui.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Map;

import no.dravivio.common.IContextProvider;

import org.junit.Test;

/**
 * Command strings as typed in the command dialog or given by menus: id, parameters, context.
 */
public class CommandManagerTest {

    private final CommandManager cm = new CommandManager("test");

    @Test
    public void commandStringGivesIdAndParameters() {
        String cmd = "Viewer.Open(address:'MOID[a, b]',delay:100)";
        assertEquals("Viewer.Open", cm.getCommandId(cmd).toString());
        Map<String, String> p = cm.getParams(cmd);
        assertEquals("[address, delay]", p.keySet().toString());
        assertEquals("MOID[a, b]", p.get("address"));
        assertEquals("100", p.get("delay"));
    }

    @Test
    public void parameterRules() {
        // spaces outside quotes are dropped, an escaped quote stays in the value
        Map<String, String> p = cm.toMap("a : x y , b:'it\\'s'");
        assertEquals("xy", p.get("a"));
        assertEquals("it's", p.get("b"));
        // a value before any key goes under the null key
        assertEquals("first", cm.toMap("first").get(null));
        assertNull(cm.getParams("Test.Open()"));
        assertNull(cm.getParams("Test.Open"));
    }

    @Test
    public void contextReferencesAreResolved() {
        IContextProvider ctx = new IContextProvider() {
            public String getContext(String id) {
                return "FILE".equals(id) ? "test.txt" : null;
            }
        };
        assertEquals("Open(test.txt)", CommandManager.resolveContext("Open(%FILE%)", ctx));
        assertEquals("Open(" + CommandManager.CONTEXT_UNRESOLVED + ")",
                CommandManager.resolveContext("Open(%NONE%)", ctx, true));
        assertEquals("Open(%NONE%)", CommandManager.resolveContext("Open(%NONE%)", ctx, false));
        assertEquals("50% off", CommandManager.resolveContext("50\\% off", ctx));
    }

    @Test
    public void anActionFailingWithoutADesktopIsReportedNotThrown() {
        AxxAction failing = new AxxAction("Fails", "Fails", "An action that fails") {
            public AxxResult execute(AxxParam param) {
                throw new IllegalStateException("failed");
            }
        };
        // no desktop in this run: the failure goes to stderr (no context) and the run returns
        failing.actionPerformed(null);
    }
}
