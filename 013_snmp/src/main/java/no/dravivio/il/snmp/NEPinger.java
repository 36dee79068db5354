package no.dravivio.il.snmp;

import java.util.HashMap;
import java.util.Map;

import no.dravivio.common.netw.PingDevice;
import no.dravivio.common.netw.PingHandler;
import no.dravivio.common.netw.PingReport;

/**
 * This class is an abstract class whose role is to trigger the ping to a NE.
 * NEPingers are designed to be registered into a PingHandler that will then do
 * the actual ping on a device. The ping on a device will result into the
 * creation of a report.
 * Created reports are handed to the PingHandler, and reports passed to
 * handlePingReport are forwarded to the adapter. The adapter could then use
 * this report to monitor the state of a device.
 */
public abstract class NEPinger extends PingDevice {
    /**
     * In milliseconds. It stays 0 unless setInterval is called. NeStatusHandler sets it before it
     * registers the pinger with the handler.
     */
    private long interval;//计时器间隔时间
    private String ip;//ping的ip字符串
    private String community;//snmp参数中的community
    private long timeout;//snmp传输超时时间
    private int retries;//snmp传输重传次数
    private PingHandler pingHandler;
    protected AbstractSnmpAdapter adapter;

    /**
     * Maps request id to a PingReport whose reply is still pending. It is a plain HashMap with no
     * synchronization here.
     */
    public Map outstanding = new HashMap();

    public NEPinger(AbstractSnmpAdapter adapter, String ip, String community,
            int retries, long timeout) {
        this.adapter = adapter;
        // The interval and the ping handler are not set here. fireReport needs the handler to be
        // set first.
        setConfig(ip, community, retries, timeout);
    }

    /**
     * {@inheritDoc}
     */
    public abstract void run();

    public void setConfig(String ip, String community, int retries,
            long timeout) {
        this.ip = ip;
        this.community = community;
        this.timeout = timeout;
        this.retries = retries;
    }

    /**
     * Returns whether this NEPinger can make a successfull ping.
     * 
     * @return true if the ping was successfull, false otherwise
     */
    public abstract boolean isConnected();

    /**
     * Returns the current set of snmpproperties.
     * 
     * @return snmp config parameters
     */
    protected SnmpProperties getConfig() {
        return adapter.getConfig();
    }

    protected PingReport createNewReport(Object reqId) {
        // The report captures the ip configured at this moment. A later setConfig does not change
        // existing reports.
        return new SnmpPingReport(reqId, this, ip);
    }

    protected void registerOutstanding(PingReport report) {
        Object reqId = report.getReqId();
        // A report with the same request id replaces the one already pending.
        outstanding.put(reqId, report);
    }

    protected boolean hasOutstanding() {
        return !outstanding.isEmpty();
    }

    protected PingReport getOutstanding(Object reqId) {
        return (PingReport) outstanding.get(reqId);
    }

    /**
     * oldReqId must currently be outstanding. Otherwise remove returns null and setReqId throws.
     */
    protected void updateOutstanding(Object oldReqId, Object newReqId) {
        PingReport report = (PingReport) outstanding.remove(oldReqId);
        report.setReqId(newReqId);
        outstanding.put(newReqId, report);
    }

    protected void clearOutstanding() {
        this.outstanding.clear();
    }

    protected void clearOutstanding(Object reqId) {
        this.outstanding.remove(reqId);
    }

    
    /**
     * Fire a report. Also clears the corresponding entry from the
     * list of outstanding requests, and hands the report to the
     * ping handler.
     * @param report    the report to fire
     */
    protected void fireReport(PingReport report) {
        Object reqId = report.getReqId();
        // The entry is removed before the handler sees the report, so the report is no longer
        // counted by hasOutstanding.
        clearOutstanding(reqId);
        pingHandler.addReport(report);
    }

    /**
     * Returns the poll interval in milliseconds for this device.
     * 
     * @return the poll interval of this devce in milliseconds.
     */
    public long getInterval() {
        return interval;//间隔时间
    }

    /**
     * Sets the poll interval in milliseconds.
     * 
     * @param interval  number of milliseconds between each poll of this device
     */
    public void setInterval(long interval) {
        this.interval = interval;
    }

    /**
     * Gets ping handler that this device is registered in.
     * 
     * @return the ping handler this device is registered with, or null if not
     *         registered
     */
    public PingHandler getPingHandler() {
        return this.pingHandler;
    }

    /**
     * Sets the ping handler that this device will be registered with.
     * 
     * @param handler
     *            the handler to use when polling this device
     */
    public void setPingHandler(PingHandler handler) {
        pingHandler = handler;
    }

    public void handlePingReport(PingReport report) {
        // Reports reaching this method go straight to the adapter, which decides what state change
        // they mean.
        adapter.handlePingReport(report);
    }

    /**
     * Returns the number of retries this NEPinger will make to ping.
     * 
     * @return the number of retries
     */

    public int getRetries() {
        return this.retries;
    }

    /**
     * Sets the number of retries this NEPinger will make to ping.
     * 
     * @param retries
     */
    public void setRetries(int retries) {
        this.retries = retries;
    }

    /**
     * Gets the SNMP ping timeout in ms.
     */
    public long getTimeout() {
        return timeout;
    }

    /**
     * Sets the SNMP ping timeout in ms.
     */
    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    /**
     * Gets the community string.
     * 
     * @return the community
     */
    public String getCommunity() {
        return community;
    }

    /**
     * Sets the community string used for pings.
     * 
     * @param community
     *            the community to set
     */
    public void setCommunity(String community) {
        this.community = community;
    }
}
