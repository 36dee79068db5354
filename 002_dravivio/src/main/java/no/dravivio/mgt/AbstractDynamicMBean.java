package no.dravivio.mgt;

/**
 * Base of the dynamic MBeans: a managed object that carries the MBeanInfo describing it. The info
 * given is shared with the repository; the first call of {@link #getMBeanInfo()} makes the
 * instance its own mutable copy, which subclasses may adjust (hide attributes, change features).
 */
public abstract class AbstractDynamicMBean extends DefaultMo implements DynamicMBean {

    private MBeanInfo info;
    private boolean ownInfo;

    protected AbstractDynamicMBean() {
    }

    protected AbstractDynamicMBean(MBeanInfo info) {
        this.info = info;
    }

    public synchronized MBeanInfo getMBeanInfo() {
        if (info != null && !ownInfo) {
            info = (MBeanInfo) info.clone();
            ownInfo = true;
        }
        return info;
    }

    public synchronized void setMBeanInfo(MBeanInfo info) {
        this.info = info;
        this.ownInfo = false;
    }
}
