package no.dravivio.im.common;

import no.dravivio.common.Logger;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanInfo;

/**
 * The restart object of an NE (one per NE, object id "restart"). It can be armed with a condition
 * ("EnableCondition"); when the NE reports the event of that condition the NE class invokes the
 * matching operation, and the restart is carried out then. The only condition in use is
 * "CDB_DOWNLOAD": RestoreCDB arms it after sending a configuration database, and AXXEDGE648 calls
 * {@link #cdbDownloadComplete()} when the NE reports the download finished.
 * <p>
 * The restart itself writes "RestartStatus" (1 = restart now) through the resource, so an NE type
 * maps it onto its own restart object (or configures its own class for this MBean class).
 */
public class Restart extends DefaultDynamicMBean {

    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger();

    public static final String ATTR_ENABLECONDITION = "EnableCondition";
    public static final String ATTR_RESTARTSTATUS = "RestartStatus";

    /** Condition: restart once a configuration database download has completed. */
    public static final String COND_CDB_DOWNLOAD = "CDB_DOWNLOAD";
    /** No condition armed. */
    public static final String COND_NONE = "";

    /** RestartStatus value written to restart the NE. */
    public static final int RESTART_NOW = 1;

    private String enableCondition = COND_NONE;

    public Restart(MBeanInfo info) {
        super(info);
    }

    /**
     * @return the armed condition, "" when none
     */
    public synchronized String getEnableCondition() {
        return enableCondition;
    }

    /**
     * Arms (or with null / "" disarms) the restart.
     */
    public synchronized void setEnableCondition(String condition) {
        this.enableCondition = condition == null ? COND_NONE : condition;
    }

    /**
     * The NE reports a completed configuration download: restarts it when armed for it, and
     * disarms.
     *
     * @return true if the restart was requested
     */
    public boolean cdbDownloadComplete() throws MBeanException {
        return conditionMet(COND_CDB_DOWNLOAD);
    }

    /**
     * Restarts the NE when the armed condition is the given one, and disarms.
     *
     * @return true if the restart was requested
     */
    protected boolean conditionMet(String condition) throws MBeanException {
        synchronized (this) {
            if (!condition.equals(enableCondition)) {
                if (log.isDebugEnabled()) {
                    log.debug("restart " + moid + " not armed for " + condition + " (armed: '" + enableCondition + "')");
                }
                return false;
            }
            enableCondition = COND_NONE;
        }
        restart();
        return true;
    }

    /**
     * Requests the restart of the NE.
     */
    public void restart() throws MBeanException {
        log.info("restart of " + (moid == null ? null : moid.getResourceId()) + " requested");
        AttributeList list = new AttributeList();
        list.add(new Attribute(ATTR_RESTARTSTATUS, new Integer(RESTART_NOW)));
        resource.setAttributes(moid, list);
    }
}
