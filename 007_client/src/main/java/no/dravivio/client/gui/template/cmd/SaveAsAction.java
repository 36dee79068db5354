package no.dravivio.client.gui.template.cmd;

import java.io.File;

import javax.swing.JOptionPane;

import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.template.IFileOperations;

/**
 * Lets the user choose a file name and saves the document under it with the IFileOperations
 * active in the context; an existing file is overwritten only when the user agrees.
 */
public class SaveAsAction extends AxxAction {

    private static final long serialVersionUID = 1L;

    public SaveAsAction() {
        super("SaveAs", "Save As...", "SaveAs.gif", "Save the document under another name", "", 'A');
    }

    public AxxResult execute(AxxParam params) {
        IFileOperations ops = (IFileOperations) appContext.get(IFileOperations.class);
        if (ops == null) {
            return ERROR;
        }
        return saveAs(ops);
    }

    AxxResult saveAs(IFileOperations ops) {
        String file = FileChooserSupport.choose(appContext, true);
        if (file == null) {
            return OK;
        }
        if (new File(file).exists()
                && appContext.showWarningDialog(file + " exists. Replace it?", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return OK;
        }
        try {
            ops.save(file);
            FileChooserSupport.setFile(appContext, file);
        } catch (Exception e) {
            appContext.showExceptionDialog("Unable to save " + file, e);
            return ERROR;
        }
        return OK;
    }
}
