package no.dravivio.client.gui;

import java.util.Iterator;
import java.util.List;

import no.dravivio.client.util.MgtUtil;
import no.dravivio.mgt.cb.AttributeHolder;
import no.dravivio.mgt.cb.MgtAction;
import no.dravivio.mgt.cb.SetAttributesAction;

/**
 * The answer that sets attributes the server proposed: each holder's attributes are set on its
 * object. A failure is shown in the dialog.
 */
public class SetAttributesCommand implements MgtActionCommand
{
    public void execute(MgtAction action, CallbackDialog dialog)
    {
        List holders = ((SetAttributesAction) action).getAttributes();
        if (holders == null)
        {
            return;
        }
        for (Iterator i = holders.iterator(); i.hasNext();)
        {
            AttributeHolder holder = (AttributeHolder) i.next();
            try
            {
                MgtUtil.getInstance().setAttributes(holder.getMOID(), holder.getAttributes());
            }
            catch (Exception e)
            {
                dialog.showExceptionDialog("Setting attributes failed", e);
            }
        }
    }
}
