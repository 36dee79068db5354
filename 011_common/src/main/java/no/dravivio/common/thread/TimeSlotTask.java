/*
 * Base class for a Runnable that may run only within an optional window from startTime to endTime;
 * a null bound leaves that side open. state collects bit flags that TimedThreadPool ORs in.
 * Subclasses supply timeout, which is called once the window has passed, and may override cleanup,
 * which cancel calls.
 */
package no.dravivio.common.thread;

import java.util.Date;

public abstract class TimeSlotTask implements Runnable {
    public static final int INITIAL = 0x0000;

    public static final int EXECUTED = 0x0001;

    public static final int FAILED = 0x0002;

    public static final int TIMEOUT = 0x0004;

    public int state = INITIAL;

    private Date startTime = null;

    private Date endTime = null;

    private boolean isCanceled = false;

    public TimeSlotTask() {

    }

    public TimeSlotTask(Date startTime, Date endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public int getState() {
        return state;
    }

    /**
     * ORs the flag in rather than replacing the state: a task marked EXECUTED that then throws
     * ends with 0x0003 (EXECUTED | FAILED).
     */
    protected void setState(int state) {
        this.state |= state;
    }

    public Date getEndTime() {
        return endTime;
    }

    /**
     * Setting a new end time clears all flags back to INITIAL, which setStartTime does not do.
     */
    public void setEndTime(Date endTime) {
        this.endTime = endTime;
        state = INITIAL;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public boolean tooEarly() {
        if (startTime != null) {
            Date currentDate = new Date();
            return currentDate.before(startTime);
        } else {
            return false;
        }
    }

    public boolean tooLate() {

        if (endTime != null) {
            Date currentDate = new Date();
            return currentDate.after(endTime);
        } else {
            return false;
        }

    }

    /**
     * tooLate and tooEarly each read the clock separately.
     */
    public boolean inTimeSlot() {
        return !tooLate() && !tooEarly();
    }

    public abstract void timeout();

    /**
     * cleanup runs while the task's monitor is held, the same monitor isCanceled uses.
     */
    public synchronized void cancel() {
        isCanceled = true;
        cleanup();
    }

    public synchronized boolean isCanceled() {
        return isCanceled;
    }

    protected void cleanup() {
    }

}
