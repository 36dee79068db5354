/*
 * Base for a collection task that PMScheduler runs and reschedules. run() stamps the execution
 * time and calls execute() only while the source is managed. On failure it marks state 2 and work
 * time -1, and then, if a scheduler is set, hands the task back to it, whose next timing reads
 * those values. Tasks count as equal by source alone, which is how the scheduler's lists tell them
 * apart.
 */
package no.dravivio.bs.pm;

import java.text.SimpleDateFormat;
import java.util.Date;

import no.dravivio.common.thread.TimeSlotTask;
import no.dravivio.im.IMLookup;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.RID;

/**
 * This class defines a task that retrieves performance management data from an
 * NE. This calss should be used as base class when fetching data
 */

public class PMTask extends TimeSlotTask {
    public static final SimpleDateFormat TIMEFORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    private PMScheduler scheduler = null;

    /**
     * Duration in ms of the last collection, set by subclasses. BW scheduling subtracts it from
     * the next start, and -1 marks a failed run.
     */
    private long workTime = 0;

    /**
     * Number of times this task has passed through PMScheduler.schedule. The scheduler raises it
     * after computing each slot and reads it for first-run handling.
     */
    private int numScheduled = 0;

    private MOID id = null;

    private MOID source = null;

    private String attribute = null;

    private int interval = 0;

    private Date expiration = null;

    private ManagementServer managementServer = null;

    private PMListener listener = null;

    private Date lastExecution = null;

    /**
     * Get time of last execution.
     */

    public Date getLastExecution() {
        return lastExecution;
    }

    /**
     * Set time of last execution.
     */

    private void setLastExecution(Date lastExecution) {
        this.lastExecution = lastExecution;
    }

    public Date getExpiration() {
        return expiration;
    }

    public void setExpiration(Date expiration) {
        this.expiration = expiration;
    }

    public int getInterval() {
        return interval;
    }

    public RID getSourceRID() {
        return source.getResourceId();
    }

    public MOID getSource() {
        return source;
    }

    public void setSource(MOID source) {
        this.source = source;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public int getNumScheduled() {
        return numScheduled;
    }

    public void incrementNumScheduled() {
        this.numScheduled++;
    }

    public PMScheduler getScheduler() {
        return scheduler;
    }

    public void setScheduler(PMScheduler scheduler) {
        this.scheduler = scheduler;
    }

    /**
     * Reschedules through the scheduler, as run() does at its end.
     */
    public void timeout() {
        if (scheduler != null) {
            scheduler.schedule(this);
        }
    }

    protected void setWorkTime(long workTime) {
        this.workTime = workTime;
    }

    public String getWorkTimeAsString() {
        return (workTime + " ms");
    }

    public long getWorkTime() {
        return workTime;
    }

    /**
     * Resolves the source's NE through IMLookup. PMScheduler.getScheduledNEs collects NEs through
     * this value.
     */
    public MOID getNe() {
        MOID source = getSource();
        return IMLookup.getNeMoid(source);
    }

    protected boolean isManaged() {
        return IMLookup.isManaged(source);
    }

    /**
     * The id must be set, since the scheduler logs tasks with this text.
     */
    public String toString() {
        return "PMTask[oid=" + getId().getObjectId().toString() + "]";
    }

    public PMListener getListener() {
        return listener;
    }

    public void setListener(PMListener listener) {
        this.listener = listener;
    }

    public PMTask() {
    }

    /**
     * Throwable is caught so that any failure still reaches the finally block. State 2 makes the
     * scheduler start a BW task after half an interval and move a 15-minute G826 task forward in
     * history.
     */
    public void run() {
        try {
            setLastExecution(new Date());
            if (isManaged()) {
                execute();
            }
        } catch (Throwable e) {
            setState(2);
            setWorkTime(-1);
            PMScheduler.log.debug("Exception during collection of PM data", e);
        } finally {
            PMScheduler scheduler = getScheduler();
            if (scheduler != null) {
                scheduler.schedule(this);
            }
        }
    }

    /**
     * Does nothing here. Subclasses override it to collect data and may throw.
     */
    public void execute() throws Exception {
    }

    public MOID getId() {
        return id;
    }

    public void setId(MOID id) {
        this.id = id;
    }

    public void setNumScheduled(int numScheduled) {
        this.numScheduled = numScheduled;
    }

    public ManagementServer getManagementServer() {
        return managementServer;
    }

    public void setManagementServer(ManagementServer managementServer) {
        this.managementServer = managementServer;
    }

    public String getAttribute() {
        return attribute;
    }

    public void setAttribute(String attribute) {
        this.attribute = attribute;
    }

    /**
     * A source whose object id is "eqroot" is labeled by its resource id alone. Any other source
     * is labeled as its object id followed by the resource id in parentheses.
     */
    protected String getSourceLabel() {
        String label = null;

        MOID source = getSource();
        if (source.getObjectId().getId().equals("eqroot")) {
            label = source.getResourceId().getId();
        } else {
            label = source.getObjectId() + " (" + source.getResourceId().getId() + ")";
        }

        return label;
    }

    /**
     * Two tasks are equal when their sources are equal, whatever their ids. PMScheduler relies on
     * this to avoid duplicate list entries. The source of this task must be non-null.
     */
    public boolean equals(Object o) {
        boolean res = false;
        if (o instanceof PMTask) {
            PMTask anotherTask = (PMTask) o;
            res = anotherTask.getSource().equals(getSource());
        }

        return res;
    }
}
