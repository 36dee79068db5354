package no.dravivio.common;

/**
 * A piece of work queued on an {@link OpThread}. The work checks {@link #isCancelled()} as it goes
 * and stops when it is set.
 */
public abstract class Operation {

    /** Result of work that succeeded. */
    public static final Object SUCCESS = Boolean.TRUE;
    /** Result of work that failed. */
    public static final Object ERROR = Boolean.FALSE;

    private volatile boolean cancelled = false;
    private volatile boolean running = false;

    /**
     * Does the work.
     *
     * @return the result
     */
    public abstract Object execute();

    /**
     * Asks the work to stop.
     */
    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * @return true while the work runs on its thread
     */
    public boolean isRunning() {
        return running;
    }

    void setRunning(boolean running) {
        this.running = running;
    }
}
