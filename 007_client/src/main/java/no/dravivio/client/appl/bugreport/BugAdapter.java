package no.dravivio.client.appl.bugreport;

import no.dravivio.client.gui.ApplicationContext;

/**
 * Base of the bug report modules. The report puts its mode into its context under
 * {@link #MODULE_MODE}: a report of the client ({@link #MODULE_CLIENT}) or one made by a server
 * without a user interface ({@link #MODULE_SERVER_NOGUI}).
 */
public abstract class BugAdapter implements BugModule {
    /** Context key of the report mode (an Integer). */
    public static final String MODULE_MODE = "BugModuleMode";
    /** Report made in the client. */
    public static final int MODULE_CLIENT = 0;
    /** Report made by a server without user interface. */
    public static final int MODULE_SERVER_NOGUI = 1;

    protected ApplicationContext applicationContext;

    public void setApplicationContext(ApplicationContext context) {
        applicationContext = context;
    }

    /** True when the report runs in the given mode. */
    public boolean isMode(int mode) {
        Object m = applicationContext != null ? applicationContext.get(MODULE_MODE) : null;
        return m instanceof Integer && ((Integer) m).intValue() == mode;
    }

    public void initPlugin() {
    }

    /** Orders the modules by {@link #getOrder()}. */
    public int compareTo(Object o) {
        return Integer.compare(getOrder(), ((BugModule) o).getOrder());
    }
}
