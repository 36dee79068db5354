package no.dravivio.client.appl.formdesigner.cmd;

import no.dravivio.client.appl.formdesigner.FormDesigner;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.plaf.basic.BasicFormUI;

/**
 * Shows the designed form as a plain dialog.
 */
public class SetDialogLookAndFeelAction extends AxxAction {
    private static final long serialVersionUID = 1L;

    public SetDialogLookAndFeelAction() {
        super("SetDialogLookAndFeel", "Dialog view", null, "Show the form as a plain dialog", null, 'D');
    }

    public AxxResult execute(AxxParam params) {
        ((FormDesigner) appContext.getDesktopWindow()).setLookAndFeel(new BasicFormUI());
        return OK;
    }
}
