package no.dravivio.common.thread;

import no.dravivio.common.Logger;

/**
 * A thread that logs what its work throws instead of dying silently. Subclasses put their work in
 * {@link #safeRun()}; otherwise the given Runnable is run.
 */
public class AxxThread extends Thread {

    private static final Logger log = Logger.getLogger();

    /**
     * @param name thread name
     */
    public AxxThread(String name) {
        super(name);
    }

    /**
     * @param target work to run
     * @param name thread name
     */
    public AxxThread(Runnable target, String name) {
        super(target, name);
    }

    /**
     * Runs {@link #safeRun()} and logs anything it throws.
     */
    public final void run() {
        try {
            safeRun();
        } catch (Throwable t) {
            log.error("Uncaught throwable in thread " + getName(), t);
        }
    }

    /**
     * The work of the thread; by default the Runnable given to the constructor.
     */
    public void safeRun() {
        super.run();
    }
}
