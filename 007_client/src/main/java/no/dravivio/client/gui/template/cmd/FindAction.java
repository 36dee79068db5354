package no.dravivio.client.gui.template.cmd;

import no.dravivio.client.gui.FindDialog;
import no.dravivio.client.gui.ISearchable;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;

/**
 * Opens the find dialog on the ISearchable active in the context. The dialog is kept in the
 * context, so searching again starts from the last search.
 */
public class FindAction extends AxxAction {

    private static final long serialVersionUID = 1L;

    static final String DIALOG = "FindDialog";

    public FindAction() {
        this("Find", "Find...", "Find.gif", "Find text", "control F", 'F');
    }

    protected FindAction(String id, String name, String icon, String description, String accelerator, char mnemonic) {
        super(id, name, icon, description, accelerator, mnemonic);
    }

    public AxxResult execute(AxxParam params) {
        ISearchable searchable = (ISearchable) appContext.get(ISearchable.class);
        if (searchable == null || appContext.getDesktopWindow() == null) {
            return ERROR;
        }
        FindDialog dlg = (FindDialog) appContext.get(DIALOG);
        if (dlg == null) {
            dlg = new FindDialog(appContext.getDesktopWindow(), searchable);
            appContext.add(DIALOG, dlg);
        }
        dlg.setVisible(true);
        return OK;
    }
}
