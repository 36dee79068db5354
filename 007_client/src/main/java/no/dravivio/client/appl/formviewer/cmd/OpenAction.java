package no.dravivio.client.appl.formviewer.cmd;

import no.dravivio.client.appl.formviewer.FormViewer;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.common.val.AxxString;

/**
 * Opens a form: "FormViewer.Open(address:'form://..')" opens the address given; without one the
 * user chooses a form file.
 */
public class OpenAction extends no.dravivio.client.gui.template.cmd.OpenAction {
    private static final long serialVersionUID = 1L;

    public AxxResult execute(AxxParam params) {
        if (params instanceof OpenParam) {
            String address = ((OpenParam) params).address.value();
            if (address != null && address.length() > 0 && appContext.getDesktopWindow() instanceof FormViewer) {
                ((FormViewer) appContext.getDesktopWindow()).open(address);
                return OK;
            }
        }
        return super.execute(params);
    }

    /** The address of the form; none to choose a file. */
    public static class OpenParam extends AxxParam {
        public AxxString address = AxxString.create(null, null, "The address of the form");
    }
}
