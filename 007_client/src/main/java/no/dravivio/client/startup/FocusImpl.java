/*
 * Exposes the client desktop to RMI callers as a Focus object offering ping, focus and shutdown;
 * extending UnicastRemoteObject exports it when constructed. Focus and shutdown requests are
 * queued on the Swing event thread and return at once, and focusDesktop is also used by
 * ClientXLaunchPlugin.
 */
package no.dravivio.client.startup;

import java.awt.Frame;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import no.dravivio.client.gui.Desktop;
import no.dravivio.craftfe.Focus;

import org.apache.log4j.Category;

public class FocusImpl extends UnicastRemoteObject implements Focus
{
    private Category cat = Category.getInstance("client.startup.FocusImpl");

    public FocusImpl() throws RemoteException
    {
        super();
        cat.debug("FocusImpl()");
    }

    /**
     * Lets a caller test that this client answers; it touches no desktop state.
     */
    public boolean ping()
    {
        cat.debug("ping");
        return true;
    }

    public void setFocus()
    {
        cat.debug("setFocus");
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                focusDesktop();
            }
        });
    }

    /**
     * Brings the desktop forward; runs on the event dispatch thread. Returns false when there is no
     * desktop.
     */
    static boolean focusDesktop()
    {
        Desktop d = Desktop.getInstance();
        if (d == null)
        {
            return false;
        }
        JFrame theFrame = (JFrame) d.getFrame();
        // A frame in the normal state is first iconified, except when os.name is "SunOS", before
        // focus is requested from the desktop.
        if ((theFrame.getState() == Frame.NORMAL) && !System.getProperty("os.name").equals("SunOS"))
        {
            theFrame.setState(Frame.ICONIFIED);
        }

        d.requestFocus();
        return true;
    }

    public void shutdown() throws RemoteException
    {
        cat.debug("shutdown");

        Runnable doShutdown = new Runnable()
        {
            public void run()
            {
                Desktop.getInstance().dispose();
            }
        };

        SwingUtilities.invokeLater(doShutdown);
    }
}
