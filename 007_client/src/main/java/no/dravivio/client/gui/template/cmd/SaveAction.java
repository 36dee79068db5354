package no.dravivio.client.gui.template.cmd;

import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.template.IFileOperations;

/**
 * Saves the document under its name with the IFileOperations active in the context; a document
 * that was never saved is saved as a new file (see SaveAsAction).
 */
public class SaveAction extends AxxAction {

    private static final long serialVersionUID = 1L;

    public SaveAction() {
        super("Save", "Save", "Save.gif", "Save the document", "control S", 'S');
    }

    public AxxResult execute(AxxParam params) {
        IFileOperations ops = (IFileOperations) appContext.get(IFileOperations.class);
        if (ops == null) {
            return ERROR;
        }
        String file = FileChooserSupport.currentFile(appContext);
        if (file == null) {
            SaveAsAction saveAs = new SaveAsAction();
            saveAs.setApplicationContext(appContext);
            return saveAs.saveAs(ops);
        }
        try {
            ops.save(file);
        } catch (Exception e) {
            appContext.showExceptionDialog("Unable to save " + file, e);
            return ERROR;
        }
        return OK;
    }
}
