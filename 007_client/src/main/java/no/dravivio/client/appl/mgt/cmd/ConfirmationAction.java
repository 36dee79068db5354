package no.dravivio.client.appl.mgt.cmd;

import javax.swing.JOptionPane;

import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.common.val.AxxString;

/**
 * Asks the user a yes/no question: "Mgt.Confirmation(text:'..',title:'..')". The result is OK
 * for yes, an error otherwise, so a script of commands stops when the user says no.
 */
public class ConfirmationAction extends AxxAction {
    private static final long serialVersionUID = 1L;

    public ConfirmationAction() {
        super("Confirmation", "Confirmation", "Ask the user to confirm");
    }

    public AxxResult execute(AxxParam params) {
        ConfirmationParam p = (ConfirmationParam) params;
        String title = p.title.value() != null ? p.title.value() : "Confirmation";
        int answer = JOptionPane.showConfirmDialog(appContext.getDialogParent(), p.text.value(), title,
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        return answer == JOptionPane.YES_OPTION ? OK : AxxResult.error("Not confirmed");
    }

    /** The question and the title of the dialog. */
    public static class ConfirmationParam extends AxxParam {
        public AxxString text = AxxString.create("Do you want to continue?", null, "The question");
        public AxxString title = AxxString.create(null, null, "The title of the dialog");
    }
}
