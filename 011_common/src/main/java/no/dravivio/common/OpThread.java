package no.dravivio.common;

import java.util.List;
import java.util.Vector;

import no.dravivio.common.thread.AxxThread;

/**
 * Runs queued {@link Operation}s one at a time on its own thread. Once the queue holds max
 * entries, the operation in progress is cancelled so newer work is not held up behind it.
 */
public class OpThread extends AxxThread implements ICleanUp {

    private final Logger log;
    private final Object lock = new Object();
    private final List queue = new Vector();
    private final int max;
    private volatile boolean running = true;
    private volatile Operation current;

    /**
     * @param name thread name
     * @param max queue length at which the running operation is cancelled
     */
    public OpThread(String name, int max) {
        super(name);
        this.log = Logger.getLogger("common.OpThread." + name);
        this.max = max;
        setDaemon(true);
    }

    /**
     * Queues an operation.
     *
     * @param op the operation
     */
    public void addOp(Operation op) {
        queue.add(op);
        if (queue.size() >= max) {
            cancelCurrent(false);
        }
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * Cancels the operation in progress.
     *
     * @param wait true to wait until it has ended
     */
    public void cancelCurrent(boolean wait) {
        Operation op = current;
        if (op != null) {
            op.cancel();
            if (wait) {
                while (current == op && op.isRunning()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * @return the operation in progress, or null
     */
    public Operation getCurrentOperation() {
        return current;
    }

    /**
     * Drops the queue, cancels the operation in progress and ends the thread.
     */
    public void endThread() {
        queue.clear();
        cancelCurrent(false);
        running = false;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    public void cleanUp() {
        endThread();
    }

    public void safeRun() {
        while (running) {
            synchronized (lock) {
                if (queue.isEmpty() && running) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
            Operation op;
            synchronized (queue) {
                if (!running || queue.isEmpty()) {
                    continue;
                }
                op = (Operation) queue.remove(0);
            }
            current = op;
            op.setRunning(true);
            try {
                op.execute();
            } catch (Throwable t) {
                log.error("Operation failed", t);
            } finally {
                op.setRunning(false);
                current = null;
            }
        }
    }
}
