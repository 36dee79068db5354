/*
 * Exposes a port's path trace settings as bean getters, each reading its attribute from the
 * resource under the MOID from getWanMoid and substituting a default object when the resource
 * returns null. getPathTrace keeps a single AxxEnum in a field and updates its value on later
 * calls instead of creating a new one. getReceivedPath first writes the receiving source to the
 * resource and then reads the received pattern. The receiving source is derived from the end of
 * the object id and cached.
 */
package no.dravivio.im.AXXEDGE.ethernet;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.CBKLM;
import no.dravivio.im.common.PathTracePattern;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;

public class PathTraceVC12 extends DefaultDynamicMBean {

    /**
     * CBKLM built on the first getReceivingSource call and reused afterwards; null until then.
     */
    protected Object myReceivigSource = null;
    private AxxEnum pathTrace = null;

    private static final String ATT_PATHTRACE = "PathTrace";
    private static final String ATT_EXPECTEDPATH = "ExpectedPath";
    private static final String ATT_TRANSMITTEDPATH = "TransmittedPath";
    private static final String ATT_RECEIVEDPATH = "ReceivedPath";
    private static final String ATT_RECEIVEDSOURCE = "ReceivedSource";

    public PathTraceVC12(MBeanInfo info) {
        super(info);
    }

    public AxxEnum getPathTrace() {
        // A null attribute leaves the cached enum with its earlier value; on the very first call
        // it falls through to the value-less default below.
        Integer ival = (Integer) resource.getAttribute(getWanMoid(), ATT_PATHTRACE);
        if (ival != null) {
            if (pathTrace == null) {
                pathTrace = new AxxEnum(ival.intValue(), "Enabled", getContainerId());
            } else {
                pathTrace.setValue(ival.intValue());
            }
        }
        if (pathTrace == null) {
            pathTrace = new AxxEnum("Enabled", getContainerId());
        }
        return pathTrace;
    }

    public PathTracePattern getExpectedPath() {
        PathTracePattern expectedPath = (PathTracePattern) resource.getAttribute(getWanMoid(), ATT_EXPECTEDPATH);
        if (expectedPath == null) {
            expectedPath = new PathTracePattern();
        }
        return expectedPath;
    }

    public PathTracePattern getTransmittedPath() {
        PathTracePattern transmittedPath = (PathTracePattern) resource.getAttribute(getWanMoid(), ATT_TRANSMITTEDPATH);

        if (transmittedPath == null) {
            transmittedPath = new PathTracePattern();
        }
        return transmittedPath;
    }

    public PathTracePattern getReceivedPath() {
        // The receiving source is written before ReceivedPath is read, so the read always follows
        // a fresh ReceivedSource write for this bean.
        resource.setAttribute(getWanMoid(), ATT_RECEIVEDSOURCE, getReceivingSource());
        PathTracePattern receivedPath = (PathTracePattern) resource.getAttribute(getWanMoid(), ATT_RECEIVEDPATH);
        if (receivedPath == null) {
            receivedPath = new PathTracePattern();
        }
        return receivedPath;
    }

    /**
     * @return MOID for WAN port
     */
    protected MOID getWanMoid() {
        // Reads and writes in this class go through this method, so a subclass can override it to
        // address another object.
        return moid;
    }

    /**
     * Returns receiving source as CBKLM string name
     */
    protected Object getReceivingSource() {
        if (myReceivigSource == null) {
            String oidStr = moid.getObjectId().getId();
            // the last nine characters of the object id hold the CBKLM
            oidStr = oidStr.substring(oidStr.length() - 9);
            myReceivigSource = new CBKLM(oidStr);
        }
        return myReceivigSource;
    }
}
