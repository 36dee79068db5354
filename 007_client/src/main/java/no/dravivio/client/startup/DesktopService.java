/*
 * Runs the client's login-to-desktop startup sequence and the matching shutdown. startup() shows a
 * splash, then repeats JAAS login with an AXXClientStartup as callback handler until the desktop
 * is running or attempts run out; each successful login must acquire a license before versions are
 * checked, the base service started and the desktop run. Failures go to handleStartupException,
 * which can end the process depending on the exception type and the startup's logon action. The
 * loginContext field is shared by startup, logout and shutdown, holding the context of the latest
 * attempt whose LoginContext was created.
 */
package no.dravivio.client.startup;

import java.io.File;
import java.net.URL;
import java.util.Properties;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import no.dravivio.client.gui.ClientUtil;
import no.dravivio.client.gui.Desktop;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.MessageService;
import no.dravivio.client.gui.SplashScreen;
import no.dravivio.common.Logger;
import no.dravivio.common.ResourceRepository;
import no.dravivio.common.as.DefaultBaseService;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.as.ServiceProfile;
import no.dravivio.common.as.ServiceProperties;
import no.dravivio.common.build.Release;
import no.dravivio.common.lm.LicenseUtil;
import no.dravivio.common.user.DefaultUserContext;
import no.dravivio.coreim.sysmgt.TMNSystem;
import no.dravivio.coreim.sysmgt.TMNSystemMBean;
import no.dravivio.mgt.LaunchUtil;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.security.AxxLoginException;
import no.dravivio.mgt.security.AxxLoginFatalException;
import no.dravivio.mgt.security.AxxLoginMismatchException;

/**
 * The DesktopService class creates the root desktop service.
 * <p>
 * The DesktopService class logs in through JAAS, using the name of its
 * service profile as login configuration.  Upon successful login a license
 * is acquired, software versions are checked and the desktop is started.
 * Login is attempted at most 10 times.
 *
 * @see ServiceProfile
 */
public class DesktopService extends DefaultBaseService
{
    private static Logger log = Logger.getLogger();
    protected LoginContext loginContext = null;
    /**
     * True from the start of startup() until the attempt loop ends, whether or not the desktop
     * came up.
     */
    private boolean isStartingUp = false;

    /**
     * Returns true while startup is in progress.
     */
    public boolean isStartingUp()
    {
        return isStartingUp;
    }

    /**
     * A context and view given on the command line take precedence; only when
     * ClientUtil.setContextAndView reports no selection is the "target" element selected, or the
     * default root when there is none. Scope and alarm are applied afterwards whenever a target or
     * alarm is given, e.g. target "NE1" with no context or alarm selects NE1 and then calls
     * setScopeAndAlarm("NE1", null).
     */
    public void setScope()
    {
        ServiceProperties props = (ServiceProperties) getProperties();
        ServiceProfile profile = props.getServiceProfile();

        Properties cmdLine = profile.getApplicationProfile().getCommandLineProperties();
        String ne = cmdLine.getProperty("target");
        String al = cmdLine.getProperty("al");
        String context = cmdLine.getProperty("context");
        String view = cmdLine.getProperty("view");

        boolean selectionDone = false;

        if (ClientUtil.setContextAndView(context, view))
            selectionDone = true;

        if (!selectionDone)
        {
            //No selection done yet:
            if (ne != null)
                ClientUtil.selectTarget(ne, null);
            else
                ClientUtil.selectDefaultRoot();
        }

        if ((ne != null) || (al != null))
            ClientUtil.setScopeAndAlarm(ne, al);

    }

    /**
     * Ends the attempt loop in startup(); set once the desktop has run, and checked by
     * handleStartupException so a finished startup skips the logon-action handling.
     */
    private boolean done = false;

    @Override
    public void startup()
    {
        isStartingUp = true;

        ServiceProperties props = (ServiceProperties) getProperties();
        ServiceProfile profile = props.getServiceProfile();
        String profileName = profile.getName();

        done = false;

        // The "desktop" property names the startup id, falling back to "AXXTMN" when unset.
        ClientUtil.startupId = props.getProperty("desktop", "AXXTMN");

        ClientUtil.preInit();

        new DefaultUserContext("system", MessageService.getInstance());

        AXXClientStartup startup = new AXXClientStartup(props);

        // Show a SplashScreen
        showSplash(null, 60);

        // The post-increment test lets count values 0 through 9 pass, so at most ten attempts run:
        // with count 9 the test passes and count becomes 10, and the next test 10 < 10 stops the
        // loop.
        int count = 0;
        while (!done && count++ < 10)
        {
            boolean continueLogon = true;

            try
            {
                // A new context is made for every attempt, using the profile name as the JAAS
                // configuration entry and the startup object as its callback handler.
                loginContext = new LoginContext(profileName, startup);
                loginContext.login();

                LaunchUtil.executeCode(2, this);

            }
            catch (Exception le)
            {
                // The handler may end the process; otherwise the block below is skipped and the
                // loop makes another attempt.
                handleStartupException(le, startup);
                continueLogon = false;
            }

            // True only when both creating the context and logging in succeeded.
            if (continueLogon)
            {
                try
                {
                    startup.logonSuccess();

                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            startup.getStatus().setStatusProgress(-2);
                        }
                    });

                    Subject sub = loginContext.getSubject();

                    // The license is requested with the logged-in subject, so it can only be
                    // checked after login.
                    boolean gotLicense = gotLicense(profileName, sub);

                    if (gotLicense)
                    {
                        // This may display a dialog:
                        checkVersions(startup);

                        super.startup();

                        // If running the desktop throws, done stays false and the catch below
                        // leads to another attempt; once it returns, done is set before cleanUp so
                        // a later exception no longer restarts login.
                        startup.runDesktop(sub);
                        done = true;

                        startup.cleanUp();

                        LaunchUtil.executeCode(3, startup);
                    }
                    else
                    {
                        // Without a license the failure is shown and progress reset, and the loop
                        // goes on to a fresh login.
                        startup.logonFailed("No license available", null);
                        startup.getStatus().setStatusProgress(0);

                        // Log out in a separate thread (this attempt's context; the loop makes the next):
                        final LoginContext noLicense = loginContext;
                        new Thread("End Session") {@Override public void run() {logout(noLicense, null);}}.start();
                    }
                }
                catch (Exception le)
                {
                    handleStartupException(le, startup);
                }
            }
        }

        isStartingUp = false;
    }

    private SplashScreen showSplash(String splashImage, int waitTime)
    {
        // A null name means "splash.jpg", giving ClientUtil.resRoot + "images/splash.jpg". Returns
        // null when the file is missing.
        if (null == splashImage)
        {
            splashImage = "splash.jpg";
        }

        String splash = ClientUtil.resRoot + "images/" + splashImage;
        File f = new File(splash);

        if (ResourceRepository.getInstance().exists(f))
        {
            URL url = ResourceRepository.getInstance().getURL(f);
            return new SplashScreen(new ImageIcon(url), null, waitTime);
        }

        return null;
    }

    /**
     * Three exits are possible: a quiet AxxLoginException other than a mismatch prints and exits;
     * otherwise, unless startup is done, logon action 0 reports the failure and exits when
     * logonFailed returns false, action 1 only reports it, and action 2 shows "Disconnecting",
     * logs out and exits; last, any AxxLoginFatalException exits too. The returned flag is
     * logonFailed's answer, or false when no case asked it.
     */
    private boolean handleStartupException(Exception le, final AXXClientStartup startup)
    {
        boolean continueLogon = false;

        // Quiet logins print the failure and exit:
        if (le instanceof AxxLoginException && !(le instanceof AxxLoginMismatchException))
        {
            AxxLoginException axle = (AxxLoginException) le;

            if (axle.isQuietLogin())
            {
                String msg = axle.getMessage();
                System.err.println("Login failed:" + msg);
                axle.printStackTrace();

                // Logout is skipped when no context was ever created, e.g. when the first
                // LoginContext constructor failed.
                if (loginContext != null)
                    logout(le);

                System.exit(0);
                done = true;
            }
        }

        if (!done)
        {
            // Otherwise, logon failed.  Take action:
            String msg;
            switch (startup.getLogonAction())
            {
            case 0:
                msg = le.getMessage();
                continueLogon = startup.logonFailed(msg, le);
                log.warn("Login failed", le);

                if (!continueLogon)
                {
                    System.err.println("Login failed:");
                    le.printStackTrace();
                    shutdown();
                    System.exit(0);
                }

                break;

            case 1:
                msg = le.getMessage();
                continueLogon = startup.logonFailed(msg, le);

                break;

            case 2:
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        startup.getStatus().setStatusProgress(-2);
                        startup.getStatus().setStatusText("Disconnecting");
                    }
                });

                if (loginContext != null)
                    logout(le);

                System.exit(0);
                done = true;

                break;

            default:
                break;
            }
        }

        // Checked even after a logon action that did not exit, so a fatal login error ends the
        // process here.
        if (le instanceof AxxLoginFatalException)
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    startup.getStatus().setStatusProgress(-2);
                    startup.getStatus().setStatusText("Disconnecting");
                }
            });

            if (loginContext != null)
                logout(le);

            System.exit(0);
        }

        return continueLogon;
    }

    protected boolean gotLicense(String profileName, Subject sub)
    {
        // The license name joins profile name and release with an underscore, e.g. profile
        // "Desktop" and release "5.2" give "Desktop_5.2".
        return LicenseUtil.acquireLicense(profileName + "_" + Release.getRelease(), sub);
    }

    protected void logout(Exception e)
    {
        logout(loginContext, e);
    }

    /**
     * Takes the context explicitly so a background logout keeps the attempt it was given while
     * startup() replaces the field. The launch hook runs only if logout succeeded; a
     * LoginException is just logged.
     */
    private void logout(LoginContext loginContext, Exception e)
    {
        try
        {
            loginContext.logout();
            LaunchUtil.executeCode(4, e);
        }
        catch (LoginException le)
        {
            log.debug("Failed logging out", le);
        }
    }

    @Override
    public void shutdown()
    {
        // The base service is shut down first; the desktop is then disposed with DISPOSE_ON_CLOSE
        // set and client cleanups run only if a desktop exists, and the session is logged out when
        // a login context was created.
        super.shutdown();

        Desktop d = Desktop.getInstance();
        if (d != null)
        {
            d.setDefaultCloseOperation(DesktopWindow.DISPOSE_ON_CLOSE);
            d.dispose();
            ClientUtil.clientCleanups.cleanUp();
        }

        if (loginContext != null)
            logout(null);
    }

    /**
     * Compares the server's release and ICS version with the client's.  If they
     * differ, a warning dialog is displayed to inform the user of possible
     * compatibility problems.
     */
    protected void checkVersions(AXXClientStartup startup)
    {
        try
        {
            startup.getStatus().setStatusText("$LogonDialog.STATUS_CHECK_SOFTWARE");
            ServiceLocator sl = ServiceLocator.getInstance();
            ManagementServer server = (ManagementServer) sl.lookup("ManagementServer", true);
            // Only the first TMNSystem MBean returned is used; with none, no check is made.
            MOIDList list = server.queryMBeans(new MOID(TMNSystem.class.getName(), null, null));

            if (!list.isEmpty())
            {
                MOID sysMoid = list.getMOID(0);
                TMNSystemMBean system = (TMNSystemMBean) MBeanProxy.createInstance(sysMoid, server);
                String s_rel = system.getRelease();
                String s_ics = system.getIcs();
                String rel = Release.getRelease();
                String ics = Release.getIcs();
                // Release and ICS are joined with a dot on both sides, e.g. server "5.2" and "1"
                // give "5.2.1"; any difference between the two strings shows the warning.
                String s_ver = s_rel + "." + s_ics;
                String ver = rel + "." + ics;

                if (!ver.equals(s_ver))
                {
                    // Versions mismatch
                    String msg = "Mismatch between server software version (" + s_ver + ") " + "and client software version (" + ver + ").";

                    // The strings are compared character by character: server "5.2.1" against
                    // client "5.1.3" compares greater, so the client is told to upgrade.
                    if (s_ver.compareTo(ver) > 0)
                    {
                        msg += "\nConsider upgrading client software. ";
                    }
                    else
                    {
                        msg += "\nConsider upgrading server software. ";
                    }

                    msg += " Press Ok to continue login.";
                    startup.displayWarning("Software Versions", msg);
                }
            }
        }
        catch (Exception e)
        {
            // Failures here are only logged, so a version check that cannot reach the server does
            // not stop login.
            log.error("Failed obtaining server software version", e);
        }
    }

    public LoginContext getLoginContext()
    {
        return loginContext;
    }
}
