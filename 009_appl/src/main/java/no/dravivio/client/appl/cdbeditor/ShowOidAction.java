package no.dravivio.client.appl.cdbeditor;

import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;

/**
 * Switches the name column of the configuration editor between MIB names and numeric OIDs.
 */
public class ShowOidAction extends AxxAction {

    private static final long serialVersionUID = 1L;

    public ShowOidAction() {
        super("ShowOid", "Show OID", null, "Show object identifiers instead of names", null, 'O');
    }

    public AxxResult execute(AxxParam params) {
        ((ConfigEditor) appContext.getDesktopWindow()).toggleShowOid();
        return OK;
    }
}
