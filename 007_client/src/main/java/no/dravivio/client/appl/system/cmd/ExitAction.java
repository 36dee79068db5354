package no.dravivio.client.appl.system.cmd;

import no.dravivio.client.gui.ClientUtil;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;

/**
 * Ends the client ("System.Exit()").
 */
public class ExitAction extends AxxAction {
    private static final long serialVersionUID = 1L;

    public ExitAction() {
        super("Exit", "$Desktop.EXIT", null, "$Desktop.EXIT_DESCR", "control Q", 'x');
    }

    public AxxResult execute(AxxParam params) {
        ClientUtil.exit();
        return OK;
    }
}
