/*
 * Toolbar action that opens the ProtocolViewer application through the ApplicationManager, asking
 * for one view. Each run keeps the returned window in pv, replacing the previous one, and reports
 * OK without waiting for the viewer.
 */
package no.dravivio.client.appl.mcn.cmd;

import no.dravivio.client.gui.ApplicationManager;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.action.Run;

public class StackAction extends AxxAction {

    private DesktopWindow pv;

    public StackAction() {
        super(	"Stack",
                "Stack",
                "Stack.gif",
                "Opens the Protocol Viewer",
                "",
                'S');
    }

    public AxxResult execute(AxxParam param) {
        Run.RunParam rp = new Run.RunParam();
        rp.views.setValue(1);
        pv = ApplicationManager.getInstance().runApplication("ProtocolViewer", "ProtocolViewer", rp);
        return OK;
    }
}
