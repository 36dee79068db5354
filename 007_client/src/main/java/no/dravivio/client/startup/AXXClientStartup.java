package no.dravivio.client.startup;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import no.dravivio.bs.BSLookup;
import no.dravivio.client.gui.ApplicationManager;
import no.dravivio.client.gui.ClientUtil;
import no.dravivio.client.gui.Desktop;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.ILogonCallback;
import no.dravivio.client.gui.IStatus;
import no.dravivio.client.gui.LogonDialog;
import no.dravivio.client.gui.MessageService;
import no.dravivio.client.gui.SplashScreen;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.Env;
import no.dravivio.common.Logger;
import no.dravivio.common.OrderedMap;
import no.dravivio.common.as.BaseService;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.as.ServiceProperties;
import no.dravivio.common.as.SubjectUtil;
import no.dravivio.common.lang.TranslationManager;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.security.NameChoiceCallback;
import no.dravivio.mgt.security.ObjectCallback;

/**
 * The client side of a desktop logon (see {@link DesktopService}). As JAAS callback handler it
 * gives the login module the client's message service as callback object, and asks the user for
 * what the module wants to know (user, password, server or equipment address) in a
 * {@link LogonDialog}. The dialog stays open, showing the progress, until the desktop runs or the
 * logon failed; after a failure the user may try again or cancel, which ends the client.
 */
public class AXXClientStartup implements CallbackHandler, ILogonCallback
{
    private static Logger log = Logger.getLogger(AXXClientStartup.class);

    /** No answer from the user yet. */
    private static final int WAITING = 0;
    private static final int ANSWERED = 1;
    private static final int CANCELED = 2;

    private final ServiceProperties props;
    private final Object lock = new Object();

    private LogonDialog dialog;
    /** The prompts of the dialog's fields, in order. */
    private List prompts = new ArrayList();
    /** The dialog's field for each prompt. */
    private List fields = new ArrayList();

    private int answer = WAITING;
    private boolean canceled = false;
    /** Set when the logon attempt the user started has ended; failure is null on success. */
    private boolean attemptDone = false;
    private String failure;

    private final IStatus logStatus = new IStatus()
    {
        public void setStatus(Object id, Object value)
        {
        }

        public void setStatusProgress(int value)
        {
        }

        public void setStatusText(String text)
        {
            if (text != null)
            {
                log.info(TranslationManager.getInstance().getString(text));
            }
        }

        public void setStatusText(String text, int mode)
        {
            setStatusText(text);
        }
    };

    public AXXClientStartup(ServiceProperties props)
    {
        this.props = props;
    }

    //------------------------------------------------------------------ JAAS

    /**
     * Gives an object callback the message service (the client callback object) and asks the
     * user for name and password callbacks. Throws IOException "Login canceled" when the user
     * cancels.
     */
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException
    {
        List asked = new ArrayList();
        for (int i = 0; i < callbacks.length; i++)
        {
            Callback cb = callbacks[i];
            if (cb instanceof ObjectCallback)
            {
                ((ObjectCallback) cb).setObject(MessageService.getInstance());
            }
            else if (cb instanceof NameCallback || cb instanceof PasswordCallback)
            {
                asked.add(cb);
            }
            else if (cb instanceof TextOutputCallback)
            {
                getStatus().setStatusText(((TextOutputCallback) cb).getMessage());
            }
            else
            {
                throw new UnsupportedCallbackException(cb);
            }
        }
        if (canceled)
        {
            throw new IOException("Login canceled");
        }
        if (!asked.isEmpty())
        {
            ask(asked);
        }
    }

    /**
     * Shows the fields of the callbacks (keeping what was typed in an earlier attempt) and waits
     * for OK or Cancel; then fills the callbacks.
     */
    private void ask(final List callbacks) throws IOException
    {
        if (GraphicsEnvironment.isHeadless())
        {
            throw new IOException("Login information missing and no display to ask for it");
        }
        runOnEdt(new Runnable()
        {
            public void run()
            {
                showDialog(callbacks);
            }
        });
        synchronized (lock)
        {
            while (answer == WAITING)
            {
                try
                {
                    lock.wait();
                }
                catch (InterruptedException e)
                {
                    throw new IOException("Login interrupted");
                }
            }
            if (answer == CANCELED)
            {
                throw new IOException("Login canceled");
            }
        }
        for (int i = 0; i < callbacks.size(); i++)
        {
            Callback cb = (Callback) callbacks.get(i);
            Component field = (Component) fields.get(prompts.indexOf(prompt(cb)));
            if (cb instanceof PasswordCallback)
            {
                ((PasswordCallback) cb).setPassword(((JPasswordField) field).getPassword());
            }
            else
            {
                ((NameCallback) cb).setName(text(field));
            }
        }
    }

    private static String prompt(Callback cb)
    {
        return cb instanceof PasswordCallback ? ((PasswordCallback) cb).getPrompt() : ((NameCallback) cb).getPrompt();
    }

    private static String text(Component field)
    {
        if (field instanceof JComboBox)
        {
            Object item = ((JComboBox) field).getEditor().getItem();
            return item != null ? item.toString().trim() : "";
        }
        return ((JTextField) field).getText().trim();
    }

    private void showDialog(List callbacks)
    {
        List wanted = new ArrayList();
        for (int i = 0; i < callbacks.size(); i++)
        {
            wanted.add(prompt((Callback) callbacks.get(i)));
        }
        if (dialog != null && wanted.equals(prompts))
        {
            dialog.setInputEnabled(true);
            dialog.toFront();
            return;
        }
        if (dialog != null)
        {
            dialog.dispose();
        }
        prompts = wanted;
        fields = new ArrayList();
        OrderedMap comps = new OrderedMap();
        for (int i = 0; i < callbacks.size(); i++)
        {
            Callback cb = (Callback) callbacks.get(i);
            Component field;
            if (cb instanceof PasswordCallback)
            {
                field = new JPasswordField();
            }
            else if (cb instanceof NameChoiceCallback && ((NameChoiceCallback) cb).getChoices() != null
                     && !((NameChoiceCallback) cb).getChoices().isEmpty())
            {
                JComboBox box = new JComboBox(((NameChoiceCallback) cb).getChoices().toArray());
                box.setEditable(true);
                box.setSelectedItem(((NameCallback) cb).getDefaultName());
                field = box;
            }
            else
            {
                String def = ((NameCallback) cb).getDefaultName();
                field = new JTextField(def != null ? def.trim() : "");
            }
            fields.add(field);
            comps.put(prompt(cb), field);
        }
        dialog = new LogonDialog(comps, this, false);
        dialog.setFrameType("frame");
        dialog.setDefaultCloseOperation(DesktopWindow.DO_NOTHING_ON_CLOSE);
        dialog.initUI();
        dialog.initConfig();
        dialog.setVisible(true);
        SplashScreen.setComponent(dialog);
    }

    private static void runOnEdt(Runnable r) throws IOException
    {
        if (SwingUtilities.isEventDispatchThread())
        {
            r.run();
            return;
        }
        try
        {
            SwingUtilities.invokeAndWait(r);
        }
        catch (InterruptedException e)
        {
            throw new IOException("Login interrupted");
        }
        catch (InvocationTargetException e)
        {
            IOException io = new IOException("Unable to show the logon dialog");
            io.initCause(e.getCause());
            throw io;
        }
    }

    //------------------------------------------------------------------ ILogonCallback

    /**
     * The user pressed OK: the waiting login goes on with the typed values. This returns when
     * the logon attempt has ended, and throws with the message of a failed attempt.
     */
    public void logon(Map values, IStatus status) throws Exception
    {
        synchronized (lock)
        {
            attemptDone = false;
            failure = null;
            answer = ANSWERED;
            lock.notifyAll();
            while (!attemptDone)
            {
                lock.wait();
            }
            if (failure != null)
            {
                throw new Exception(failure);
            }
        }
    }

    public void cancelLogon()
    {
        synchronized (lock)
        {
            canceled = true;
            answer = CANCELED;
            lock.notifyAll();
        }
    }

    public boolean canLogon(Map values)
    {
        for (int i = 0; i < prompts.size(); i++)
        {
            Component field = (Component) fields.get(i);
            if (!(field instanceof JPasswordField) && text(field).length() == 0)
            {
                return false;
            }
        }
        return true;
    }

    private void endAttempt(String failureText)
    {
        synchronized (lock)
        {
            failure = failureText;
            attemptDone = true;
            if (answer != CANCELED)
            {
                answer = WAITING;
            }
            lock.notifyAll();
        }
    }

    //------------------------------------------------------------------ DesktopService

    /**
     * How a failed logon is handled: 0 reports it and ends the client unless the user tries
     * again, 1 only reports it, 2 logs out and ends the client. Service property "logonaction";
     * without it 1 while the logon dialog can ask again (the next attempt of DesktopService asks
     * the user), else 0.
     */
    public int getLogonAction()
    {
        String action = props.getProperty("logonaction");
        if (action == null)
        {
            return dialog != null && !canceled ? 1 : 0;
        }
        try
        {
            return Integer.parseInt(action.trim());
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    /**
     * Where the progress of the logon is shown: the logon dialog, or the log when there is none.
     */
    public IStatus getStatus()
    {
        return dialog != null ? (IStatus) dialog : logStatus;
    }

    public void logonSuccess()
    {
        getStatus().setStatusText("$LogonDialog.STATUS_LOGGED_ON");
    }

    /**
     * Reports a failed logon, in the logon dialog when there is one (the user may try again
     * there), else in a message box. Returns whether DesktopService goes on with the logged-on
     * steps (licence, desktop) all the same: never after a failure, so false.
     */
    public boolean logonFailed(String msg, Exception e)
    {
        String text = msg != null ? msg : (e != null ? e.toString() : "Logon failed");
        log.warn("Logon failed: " + text, e);
        endAttempt(text);
        if (dialog != null && !canceled)
        {
            getStatus().setStatusText(text);
        }
        else if (!canceled && !GraphicsEnvironment.isHeadless())
        {
            JOptionPane.showMessageDialog(null, text, "Logon failed", JOptionPane.ERROR_MESSAGE);
        }
        return false;
    }

    public void displayWarning(String title, String msg)
    {
        log.warn(title + ": " + msg);
        if (!GraphicsEnvironment.isHeadless())
        {
            JOptionPane.showMessageDialog(dialog != null ? dialog.getUI() : null, msg, title, JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Starts the desktop of the logged-on user: connects the management utilities, makes the
     * equipment of a craft client the current one, runs the "Desktop" application and selects
     * the start scope.
     */
    public void runDesktop(Subject subject) throws Exception
    {
        if (subject != null && !SubjectUtil.hasSubject())
        {
            SubjectUtil.setGlobalSubject(subject);
        }
        getStatus().setStatusText("$LogonDialog.STATUS_START_DESKTOP");
        getStatus().setStatusProgress(-2);

        MgtUtil.create();
        if (MgtUtil.isCraft())
        {
            MOIDList roots = BSLookup.getNeRoots();
            if (roots != null && roots.size() > 0)
            {
                MgtUtil.getInstance().setCurrentNe(roots.getMOID(0));
            }
        }
        Env env = Env.getInstance();
        if (env.getString("SYSTEM.NAME") == null)
        {
            env.set("SYSTEM.NAME", ClientUtil.startupId);
        }

        final Exception[] failed = new Exception[1];
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                try
                {
                    Desktop desktop = (Desktop) ApplicationManager.getInstance().runApplication("Desktop", "Desktop", null);
                    if (desktop == null)
                    {
                        failed[0] = new Exception("Unable to start the desktop");
                        return;
                    }
                    desktop.setDefaultCloseOperation(DesktopWindow.EXIT_ON_CLOSE);
                    SplashScreen.setComponent(desktop);
                }
                catch (Exception e)
                {
                    failed[0] = e;
                }
            }
        });
        if (failed[0] != null)
        {
            throw failed[0];
        }

        BaseService service = ServiceLocator.getInstance().lookup(props.getName(), false);
        if (service instanceof DesktopService)
        {
            try
            {
                ((DesktopService) service).setScope();
            }
            catch (Exception e)
            {
                log.warn("Selecting the start scope failed", e);
            }
        }
    }

    /**
     * The desktop runs: the logon dialog closes.
     */
    public void cleanUp()
    {
        endAttempt(null);
        final LogonDialog d = dialog;
        dialog = null;
        if (d != null)
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    d.dispose();
                }
            });
        }
    }
}
