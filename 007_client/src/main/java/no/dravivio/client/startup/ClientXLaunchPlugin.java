/*
 * Handles launch-plugin RPC calls for the desktop client: only the "execute" method is accepted,
 * and the table in its first argument is read through the subclass's argument parser to choose an
 * action. A shutdown action disposes the desktop, while a focus action or a table holding an "ne"
 * or "al" key brings the desktop forward and then has the desktop service reapply its selection
 * and scope. Desktop work is queued on the Swing event thread, so these calls return true before
 * that work has run.
 */
package no.dravivio.client.startup;

import java.util.Hashtable;
import java.util.Vector;

import javax.swing.SwingUtilities;

import no.dravivio.client.gui.Desktop;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.rpc.AxxRpcException;
import no.dravivio.common.xlaunch.XLaunchPlugin;

public abstract class ClientXLaunchPlugin extends XLaunchPlugin
{
    public Object call(String method, Vector args) throws AxxRpcException
    {
        if ("execute".equals(method))
        {
            try
            {
                // A first argument that is not a Hashtable raises ClassCastException, reported
                // below as error 100; unknown actions give error 40 and other method names error
                // 30.
                Hashtable params = (Hashtable) args.elementAt(0);

                String action = getArgumentParser().getAction(params);
                if ("shutdown".equals(action))
                {
                    Runnable doShutdown = new Runnable()
                    {
                        public void run()
                        {
                            Desktop.getInstance().dispose();
                        }
                    };

                    SwingUtilities.invokeLater(doShutdown);

                    return new Boolean(true);
                }
                else if ("focus".equals(action))
                {
                    setFocus(params);
                    return new Boolean(true);
                }
                else if (params.containsKey("ne") || params.containsKey("al"))
                {
                    setFocus(params);
                    return new Boolean(true);
                }
                else
                {
                    throw new AxxRpcException(40, "Unknown action \"" + action + "\" in execute()");
                }
            }
            catch (ClassCastException ex)
            {
                throw new AxxRpcException(100, "Parameter mismatch in method \"" + method + "\"");
            }
        }

        throw new AxxRpcException(30, "Unknown method \"" + method + "\"");
    }

    public void setFocus(Hashtable params)
    {
        // Calls arrive on the RPC server's threads, so the desktop is changed on the event
        // dispatch thread.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                // The scope is set only when a desktop exists; DesktopService.setScope reads
                // target, alarm, context and view from the application's command-line properties.
                if (FocusImpl.focusDesktop())
                {
                    DesktopService ds = (DesktopService) ServiceLocator.getInstance().
                        lookup("DesktopService", false);
                    ds.setScope();
                }
            }
        });
    }
}
