package no.dravivio.common.thread;

import no.dravivio.common.ICleanUp;
import no.dravivio.common.Logger;

/**
 * A fixed number of threads that run the queued Runnables in turn.
 */
public class ThreadPool implements ICleanUp {

    private static final Logger log = Logger.getLogger();

    private final MTQueue queue = new MTQueue();
    private volatile boolean running = true;

    /**
     * @param name thread name prefix
     * @param numberOfThreads number of threads
     * @param daemon whether the threads are daemon threads
     */
    public ThreadPool(String name, int numberOfThreads, boolean daemon) {
        Runnable worker = new Runnable() {
            public void run() {
                while (running) {
                    Runnable task = (Runnable) queue.remove();
                    if (task != null) {
                        try {
                            task.run();
                        } catch (Throwable t) {
                            log.error("Task failed: " + task, t);
                        }
                    }
                }
            }
        };
        for (int i = 0; i < numberOfThreads; i++) {
            Thread t = new AxxThread(worker, name + ":" + i);
            t.setDaemon(daemon);
            t.start();
        }
    }

    /**
     * @param task work to queue
     */
    public void invokeLater(Runnable task) {
        if (running) {
            queue.add(task);
        }
    }

    /**
     * @return number of queued tasks not yet started
     */
    public int getRunnableCount() {
        return queue.size();
    }

    /**
     * Drops the queued tasks and ends the threads once their current task is done.
     */
    public void stop() {
        running = false;
        queue.stop();
    }

    public void cleanUp() {
        stop();
    }
}
