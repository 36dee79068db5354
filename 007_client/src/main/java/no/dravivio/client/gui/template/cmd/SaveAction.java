package no.dravivio.client.gui.template.cmd;

import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.template.IFileOperations;

/**
 * Saves the document under its name with the IFileOperations active in the context; a document
 * that was never saved is saved as a new file (see SaveAsAction). A window without document
 * files (context "filename" is "nofile") saves what it shows back where it came from.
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
        Object name = appContext.get(FileChooserSupport.FILENAME);
        if (FileChooserSupport.NOFILE.equals(name)) {
            // A window that writes back what it shows (e.g. the attributes viewer): saved
            // without a file.
            try {
                ops.save(name.toString());
            } catch (Exception e) {
                appContext.showExceptionDialog("Unable to save", e);
                return ERROR;
            }
            return OK;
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
