package no.dravivio.client.gui;

import java.util.ArrayList;

import no.dravivio.common.ICallback;
import no.dravivio.common.Logger;

/**
 * A piece of work of an application, queued on its {@link AppThread}. The work checks
 * {@link #isCancelled()} as it goes; callbacks added while it runs are called with its result when
 * it ends.
 */
public abstract class AppOperation
{
    /** Result of work that succeeded. */
    public static final Object SUCCESS = Boolean.TRUE;
    /** Result of work that failed. */
    public static final Object ERROR = Boolean.FALSE;

    protected ApplicationContext appContext;
    protected Logger log;
    /** The number the application thread gave this run. */
    private int opId;

    private volatile boolean cancelled = false;
    private volatile boolean running = false;
    private final ArrayList callbacks = new ArrayList();

    /**
     * Does the work; returns its result.
     */
    public abstract Object execute();

    /**
     * Runs the work as the application thread's operation number id, then the callbacks.
     */
    public Object execute(int id)
    {
        this.opId = id;
        running = true;
        Object result;
        try
        {
            result = execute();
        }
        finally
        {
            running = false;
        }
        Object[] list;
        synchronized (callbacks)
        {
            list = callbacks.toArray();
            callbacks.clear();
        }
        for (int i = 0; i < list.length; i++)
        {
            ((ICallback) list[i]).call(result);
        }
        return result;
    }

    public void setApplicationContext(ApplicationContext appContext, Logger log)
    {
        this.appContext = appContext;
        this.log = log;
    }

    /**
     * Asks the work to stop.
     */
    public void cancel()
    {
        cancelled = true;
    }

    public boolean isCancelled()
    {
        return cancelled;
    }

    public boolean isRunning()
    {
        return running;
    }

    /**
     * Calls the callback with the result once the work has ended.
     */
    public void addCallback(ICallback callback)
    {
        synchronized (callbacks)
        {
            callbacks.add(callback);
        }
    }

    /**
     * The number the application thread gave this run.
     */
    public int getOperationId()
    {
        return opId;
    }

    /**
     * Shows the progress of the work in the status bar of its application (-2: busy, no amount).
     */
    public void setStatusProgress(int value)
    {
        if (appContext != null)
        {
            appContext.setStatusProgress(value);
        }
    }

    /**
     * Lets go of what the operation holds (the callbacks not yet called) once it is done or
     * cancelled.
     */
    public void cleanUp()
    {
        synchronized (callbacks)
        {
            callbacks.clear();
        }
    }
}
