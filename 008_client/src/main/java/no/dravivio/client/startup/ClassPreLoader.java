package no.dravivio.client.startup;

import no.dravivio.common.Logger;

/**
 * Loads the classes of the desktop's first windows in a background thread while the user logs
 * on, so the desktop opens faster afterwards.
 */
public final class ClassPreLoader implements Runnable {
    private static final Logger log = Logger.getLogger(ClassPreLoader.class);

    /** Classes loaded, in this order. */
    private static final String[] CLASSES = {
        "no.dravivio.client.gui.Desktop",
        "no.dravivio.client.gui.template.CommonWindow",
        "no.dravivio.client.gui.template.ContentWindow",
        "no.dravivio.client.gui.template.TableWindow",
        "no.dravivio.client.gui.table.AxxTable",
        "no.dravivio.client.gui.table.AxxTableModel",
        "no.dravivio.client.gui.AxxTree",
        "no.dravivio.client.appl.nl.NotificationList",
        "no.dravivio.client.appl.mgttree.ManagementTree"
    };

    private static Thread thread;

    private ClassPreLoader() {
    }

    /**
     * Starts loading (once) in a daemon thread of low priority.
     */
    public static synchronized void start() {
        if (thread == null) {
            thread = new Thread(new ClassPreLoader(), "ClassPreLoader");
            thread.setDaemon(true);
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }
    }

    public void run() {
        for (int i = 0; i < CLASSES.length; i++) {
            try {
                Class.forName(CLASSES[i]);
            } catch (Throwable t) {
                log.debug("Class not preloaded: " + CLASSES[i]);
            }
        }
    }
}
