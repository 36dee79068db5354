package no.dravivio.client.appl.formdesigner.cmd;

import no.dravivio.client.appl.formdesigner.FormDesigner;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.plaf.form.AxxFormUI;

/**
 * Shows the designed form as it looks in the form viewer.
 */
public class SetFormLookAndFeelAction extends AxxAction {
    private static final long serialVersionUID = 1L;

    public SetFormLookAndFeelAction() {
        super("SetFormLookAndFeel", "Form view", null, "Show the form as in the form viewer", null, 'F');
    }

    public AxxResult execute(AxxParam params) {
        ((FormDesigner) appContext.getDesktopWindow()).setLookAndFeel(new AxxFormUI());
        return OK;
    }
}
