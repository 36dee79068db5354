/*
 * Runs TimeSlotTasks from a shared MTQueue, and run is the loop that takes them off it.
 * invokeLater routes each task by time. A task inside its window is queued. A task past its window
 * is marked TIMEOUT and its timeout runs on the calling thread. A task before its window goes to a
 * Timer, which routes it again at startTime. stop clears the loop flag, stops the queue and
 * cancels the timer.
 */
package no.dravivio.common.thread;

import java.util.Timer;
import java.util.TimerTask;

import no.dravivio.common.Logger;

public class TimedThreadPool implements Runnable {
    private boolean running = true;
    private MTQueue queue = new MTQueue();
    private Timer timer = new Timer();
    /**
     * Count of threads started. addThreads uses it so that new thread names continue the
     * numbering.
     */
    private int numOfThreads = 0;

    private static Logger log = Logger.getLogger();


    /**
     * Fires on the Timer's thread and routes the task again. By then the start time has passed, so
     * the task is queued, or it times out if its window has already closed.
     */
    class MyTimerTask extends TimerTask {
        TimeSlotTask task = null;

        MyTimerTask(TimeSlotTask timeSlotTask) {
            task = timeSlotTask;
        }

        public void run() {
            invokeLater(task);
        }
    }

    public TimedThreadPool() {
        startThread("TimedThreadPool");
    }

    public TimedThreadPool(int numberOfThreads) {
        for (int i = 0; i < numberOfThreads; i++) {
            startThread("TimedThreadPool:" + i);
        }
    }

    public TimedThreadPool(String name, int numberOfThreads) {
        for (int i = 0; i < numberOfThreads; i++) {
            startThread(name + ":" + i);
        }
    }

    public void invokeLater(TimeSlotTask task) {
        if (task.inTimeSlot()) {
            queue.add(task);
        } else if (task.tooLate()) {
            task.setState(TimeSlotTask.TIMEOUT);
            task.timeout();
        } else {
            // A single Timer thread serves every delayed task.
            timer.schedule(new MyTimerTask(task), task.getStartTime());
        }
    }

    public void stop() {
        running = false;
        queue.stop();
        timer.cancel();
    }

    /**
     * A null or canceled task is skipped. Throwable is caught so that one failing task does not
     * end this loop.
     */
    public void run() {
        while (running) {
            TimeSlotTask task = (TimeSlotTask) queue.remove();
            if (task == null || task.isCanceled()) {
                continue;
            }
            if (task.inTimeSlot()) {
                try {
                    task.setState(TimeSlotTask.EXECUTED);
                    task.run();
                } catch (Throwable e) {
                    task.setState(TimeSlotTask.FAILED);
                    log.error("run", e);
                }
            } else if (task.tooLate()) {
                task.setState(TimeSlotTask.TIMEOUT);
                task.timeout();
            } else {
                // A task taken before its start time goes back on the queue, so it cycles until
                // its window opens.
                queue.add(task);
            }
        }
    }

    public synchronized int getNumberOfThreads() {
        return numOfThreads;
    }

    /**
     * With 3 threads already started, addThreads("x", 2) names the new threads x:3 and x:4.
     */
    public synchronized void addThreads(String name, int number) {
        if (number > 0) {
            int start = getNumberOfThreads();
            for (int i = start; i < start + number; i++) {
                startThread(name + ":" + i);
            }
        }
    }

    /**
     * Called by every constructor and by addThreads. Each call raises numOfThreads by one.
     */
    private Thread startThread(String name) {
        Thread thread = new AxxThread(this, name);
        thread.start();
        numOfThreads++;
        return thread;
    }
}
