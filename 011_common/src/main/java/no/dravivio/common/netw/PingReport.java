package no.dravivio.common.netw;

/**
 * The outcome of one ping of an address: whether it answered, its uptime (in hundredths of a
 * second, -1 when unknown), when the answer came (local milliseconds), how long it took and how
 * many requests were sent for it.
 */
public class PingReport {

    private Object reqId;
    private final String ip;
    private boolean connected = false;
    private long sysUpTime = -1;
    private long internalTime = -1;
    private long responseTime = -1;
    private int requestCount = 0;

    /**
     * @param reqId the id of the request the report answers
     * @param ip the address pinged
     */
    public PingReport(Object reqId, String ip) {
        this.reqId = reqId;
        this.ip = ip;
    }

    public Object getReqId() {
        return reqId;
    }

    public void setReqId(Object reqId) {
        this.reqId = reqId;
    }

    public String getIp() {
        return ip;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public long getSysUpTime() {
        return sysUpTime;
    }

    public void setSysUpTime(long sysUpTime) {
        this.sysUpTime = sysUpTime;
    }

    public long getInternalTime() {
        return internalTime;
    }

    public void setInternalTime(long internalTime) {
        this.internalTime = internalTime;
    }

    public long getResponseTime() {
        return responseTime;
    }

    public void setResponseTime(long responseTime) {
        this.responseTime = responseTime;
    }

    /**
     * Counts one more request sent for this report.
     */
    public void incRequestCount() {
        requestCount++;
    }

    public int getRequestCount() {
        return requestCount;
    }

    public String toString() {
        return "PingReport[" + ip + ", req=" + reqId + ", " + (connected ? "connected" : "not connected")
                + ", sysUpTime=" + sysUpTime + ", response=" + responseTime + "ms, requests=" + requestCount + "]";
    }
}
