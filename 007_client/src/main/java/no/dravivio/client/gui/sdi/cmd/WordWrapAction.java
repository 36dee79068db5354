package no.dravivio.client.gui.sdi.cmd;

import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.action.AxxToggleAction;
import no.dravivio.client.gui.sdi.SDIWindow;

/**
 * Turns word wrap of the text of a document window ({@link SDIWindow}) on and off.
 */
public class WordWrapAction extends AxxToggleAction
{
    private static final long serialVersionUID = 1L;

    public WordWrapAction()
    {
        super("WordWrap", "$WORD_WRAP", null, "$WORD_WRAP_DESCR", null, 'W');
    }

    public AxxResult execute(AxxParam params)
    {
        DesktopWindow dw = appContext != null ? appContext.getDesktopWindow() : null;
        if (!(dw instanceof SDIWindow))
        {
            return ERROR;
        }
        ((SDIWindow) dw).setWordWrap(getToggleState());
        return OK;
    }
}
