package no.dravivio.client.gui.template.cmd;

import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.template.IDocumentOperations;

/**
 * Start a new document: calls newaction on the IDocumentOperations active in the application context.
 */
public class NewAction extends AxxAction {

    private static final long serialVersionUID = 1L;

    public NewAction() {
        super("New", "New", "New.gif", "Start a new document", "", 'N');
    }

    public AxxResult execute(AxxParam params) {
        IDocumentOperations ops = (IDocumentOperations) appContext.get(IDocumentOperations.class);
        if (ops == null) {
            return ERROR;
        }
        ops.newaction();
        return OK;
    }
}
