package no.dravivio.client.gui;

import javax.swing.SwingUtilities;

import no.dravivio.common.msg.Msg;
import no.dravivio.common.user.CallbackObject;
import no.dravivio.mgt.cb.MgtActions;

/**
 * Listener of the message service that puts the questions of the management server (a set of
 * actions to choose from) before the user in a {@link CallbackDialog}.
 */
public class MgtCallback implements CallbackObject
{
    public void msg(Msg msg)
    {
    }

    public void callback(Object object)
    {
        if (object instanceof MgtActions)
        {
            final MgtActions actions = (MgtActions) object;
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    CallbackDialog dialog = new CallbackDialog(actions);
                    dialog.setFrameType("dialog");
                    dialog.setDefaultCloseOperation(DesktopWindow.DISPOSE_ON_CLOSE);
                    dialog.initUI();
                    dialog.setVisible(true);
                }
            });
        }
    }
}
