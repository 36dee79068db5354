package no.dravivio.client.appl;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import no.dravivio.client.gui.ApplicationManager;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.action.CommandManager;
import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.test.mgt.StandInNeCraftTest;

/**
 * The craft desktop as a user starts it (profile AxxCraft, quiet login by -ip/-user/-community),
 * run in the test's JVM against a stand-in AXXEDGE NE in a process of its own. Started once per
 * JVM; the applications are opened by their command strings, as the desktop's menus run them.
 */
public final class CraftDesktop {
    /** The stand-in NE's address. */
    public static final String NE_IP = "127.0.0.62";

    private static Process ne;

    private CraftDesktop() {
    }

    /** Starts the NE and the desktop, once. */
    public static synchronized void start() throws Exception {
        start("AXXEDGE", "../res/config/sim/127.0.0.2.sim", NE_IP);
    }

    /**
     * Starts a stand-in NE of the type serving the values file at the address, with the options of
     * StandInNeCraftTest.standInNe, and the desktop against it, once.
     */
    public static synchronized void start(String type, String sim, String ip, String... options) throws Exception {
        if (ne != null) {
            return;
        }
        ne = StandInNeCraftTest.standInNe(type, sim, ip, options);
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                ne.destroy();
            }
        });
        // the user data (plugin manager's data and settings) of this JVM apart from the user's own
        System.setProperty("user.home", Files.createTempDirectory("desktop-home").toString());
        ApplicationRunner.main(new String[] {"AxxCraft", "-ip", ip, "-user", "admin", "-community", "public",
            "-RMIRegistry.port", "13204"});
        long end = System.currentTimeMillis() + 60000;
        while (ApplicationManager.getInstance().getApplication("ManagementTree") == null) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the desktop did not open");
            }
            Thread.sleep(200);
        }
    }

    /** Gives the stand-in NE a command of its standard input, e.g. "trap v1 ...". */
    public static void neCommand(String line) throws Exception {
        ne.getOutputStream().write((line + "\n").getBytes("UTF-8"));
        ne.getOutputStream().flush();
    }

    /**
     * Runs a command string on the event thread, as a menu item does, and returns its result
     * object (the window an "App.Run(...)" opened).
     */
    public static Object run(final String command) throws Exception {
        final AxxResult[] result = new AxxResult[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                result[0] = CommandManager.getInstance().execute(command, ApplicationManager.getInstance());
            }
        });
        if (!result[0].isOK()) {
            throw new IllegalStateException(command + ": " + result[0].getMessage());
        }
        return result[0].getResultObject();
    }

    /** Runs "App.Run(params)" and returns the window opened. */
    public static DesktopWindow open(String app, String params) throws Exception {
        return (DesktopWindow) run(app + ".Run(" + params + ")");
    }

    /** Waits until the condition holds (polled every 100 ms), at most the given seconds. */
    public static void await(String what, int seconds, Condition c) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(100);
        }
    }

    /** A condition to wait for. */
    public interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Closes the message dialog (JOptionPane) shown, if any, and returns its message (null when
     * none is shown).
     */
    public static Object closeMessage() {
        for (Window w : Window.getWindows()) {
            JOptionPane pane = w.isShowing() && w instanceof Container ? find((Container) w, JOptionPane.class) : null;
            if (pane != null) {
                w.dispose();
                return pane.getMessage();
            }
        }
        return null;
    }

    /** The first component of the type under the container (depth first), or null. */
    public static <T extends Component> T find(Container c, Class<T> type) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
