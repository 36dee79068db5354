package no.dravivio.client.gui.template.cmd;

import javax.swing.JOptionPane;

import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.template.IFileOperations;

/**
 * Reads the saved document again, dropping the changes made since, when the user agrees.
 */
public class RevertAction extends AxxAction {

    private static final long serialVersionUID = 1L;

    public RevertAction() {
        super("Revert", "Revert", "Revert.gif", "Go back to the saved document", "", 'R');
    }

    public AxxResult execute(AxxParam params) {
        IFileOperations ops = (IFileOperations) appContext.get(IFileOperations.class);
        String file = FileChooserSupport.currentFile(appContext);
        if (ops == null || file == null) {
            return ERROR;
        }
        if (appContext.showWarningDialog("Drop the changes and read " + file + " again?", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return OK;
        }
        try {
            ops.open(file);
        } catch (Exception e) {
            appContext.showExceptionDialog("Unable to open " + file, e);
            return ERROR;
        }
        return OK;
    }
}
