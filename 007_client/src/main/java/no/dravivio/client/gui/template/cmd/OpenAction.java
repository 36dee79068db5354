package no.dravivio.client.gui.template.cmd;

import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.template.IFileOperations;

/**
 * Lets the user choose a file and opens it with the IFileOperations active in the context.
 */
public class OpenAction extends AxxAction {

    private static final long serialVersionUID = 1L;

    public OpenAction() {
        super("Open", "Open...", "Open.gif", "Open a document", "control O", 'O');
    }

    public AxxResult execute(AxxParam params) {
        IFileOperations ops = (IFileOperations) appContext.get(IFileOperations.class);
        if (ops == null) {
            return ERROR;
        }
        String file = FileChooserSupport.choose(appContext, false);
        if (file == null) {
            return OK;
        }
        try {
            ops.open(file);
            FileChooserSupport.setFile(appContext, file);
        } catch (Exception e) {
            appContext.showExceptionDialog("Unable to open " + file, e);
            return ERROR;
        }
        return OK;
    }
}
