package no.dravivio.il.snmp;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import no.dravivio.common.as.SingletonRegister;
import no.dravivio.common.netw.PingHandler;
import no.dravivio.common.netw.PingReport;

/**
 * This class provides the mechanism used to monitor the state of one or several
 * devices. The monitoring of such a device is achieved by testing SNMP pings
 * on a device and firing an event when a device is in a different state than
 * previously observed. 
 */
public class NeStatusHandler {
    private AbstractSnmpAdapter adapter;
    
    /** Value used when no value is available. Mainly used to indicate that the time is unknown. */
    public static final int UNKNOWN = -1;
    /** Defines the time in ms between each ping of the NE. */
    public int PING_INTERVAL = 60000;

    /**
     * Maps each ip to a Boolean holding its last known reachability. New ips start as TRUE. The
     * pingers map holds one registered NEPinger per ip, and only while pinging is enabled.
     */
    private Map ipAddresses = new HashMap();
    private Map pingers = new HashMap();
    /**
     * Static, so all instances share one handler. The static block registers it once with the
     * SingletonRegister.
     */
    private static PingHandler pingHandler = new SnmpPingHandler();
    /**
     * This is the state last announced by event. It starts as true, so the first event is fired
     * only on a loss.
     */
    private boolean isConnected = true;
    private boolean isPinging = false;

    public static final int CONNECTION_UNKNOWN = -1;
    public static final int CONNECTION_OK = 2;
    public static final int CONNECTION_LOST = 1;

    /** Time uncertainty when comparing sysUpTime to calculated system uptime
     * to determine wether the NE has generated a ColdStart trap. 
     **/
    private static final long UNCERTAINTY_EXPECTED_SYSTIME = 16000;

    /**
     * Both stay at -1 (UNKNOWN) until the first connected report. isRebooted never reports a
     * reboot while lastInternalTime is unknown.
     */
    private long lastInternalTime = -1;
    private long lastSysTime = -1;
    private boolean lastConnStatus = true; 

    static {
        SingletonRegister.getInstance().add(pingHandler);
    }

    public NeStatusHandler(AbstractSnmpAdapter adapter) {
        this.adapter = adapter;
        if (adapter.getConfig() != null) {
            Object test = adapter.getConfig().get("PingInterval");//时间间隔配置
            if (test != null) {
                // Expects a decimal string of milliseconds. A non-numeric value throws
                // NumberFormatException from the constructor.
                PING_INTERVAL = Integer.parseInt((String) test);
            }
        }
    }

    public boolean isConnected() {
        // Once a loss has been announced, no pinger is polled. The method returns false until a
        // connected report restores the status.
        if (!this.isConnected) {
            lastConnStatus = false;
        }
        if (lastConnStatus) {
            // Iterates a copy while writing results back into ipAddresses.
            Map ips = new HashMap();
            ips.putAll(ipAddresses);

            boolean result = false;
            Iterator iter = ips.keySet().iterator();

            // Stops at the first reachable ip. Ips already marked unreachable are skipped.
            while (!result && iter.hasNext()) {
                String ip = (String) iter.next();
                if ((Boolean)ipAddresses.get(ip)) {
                    NEPinger pinger = (NEPinger) pingers.get(ip);//得到对应的pinger
                    if(pinger == null) {
                        // A pinger created here is neither stored nor registered with the handler.
                        // It serves only this one check.
                        pinger = adapter.createNEPinger(ip);
                    }
                    
                    result = pinger.isConnected();
                    if(!result) {
                        ipAddresses.put(ip, result);//把新的状态加入ipaddresses
                    }
                }
            }
            // The result is also false when no ip is marked reachable or the map is empty.
            lastConnStatus = result;
        } 
        return lastConnStatus;
    }

    /**
     * Checks if this NE is currently monitored for status events or not.
     * 
     * @return true if the NE is currently monitored, false otherwise
     */
    public boolean isPinging() {
        return isPinging;
    }

    /**
     * Sets if this NE is allowed to be monitored for status events or not.
     * <code>adapter</code> is used when <code>setPingEnabled</code> is called to
     * subscribe/unsubscribe status events. Also these events are forwarded to
     * the adapter instance.
     */
    public void setPingEnabled(boolean setEnabled) {
        // Disabling unregisters and drops every pinger but keeps ipAddresses, so enabling again
        // recreates one pinger per ip.
        if(isPinging && !setEnabled) {
            Iterator iter = pingers.values().iterator();
            while (iter.hasNext()) {
                NEPinger pinger = (NEPinger) iter.next();
                pingHandler.removeDevice(pinger);
            }
            pingers.clear();
        }
        else if(!isPinging && setEnabled) {
            Iterator iter = ipAddresses.keySet().iterator();
            while (iter.hasNext()) {
                String ip = (String) iter.next();
                if (ip != null) {
                    NEPinger pinger = (NEPinger) pingers.get(ip);
                    if(pinger == null) {
                        pinger = adapter.createNEPinger(ip);
                        pinger.setInterval(PING_INTERVAL);//设置间隔时间
                        //注册到PingHandler  轮询时间默认1min
                        pingHandler.addDevice(pinger);
                        pingers.put(ip, pinger);
                    }
                }
            }
        }
        // Calling again with the current value changes nothing.
        isPinging = setEnabled;
    }

    /**
     * This method is used to handle reports received by pings.
     * 效果是会改变 ip与状态Map的值
     * 并会触发adapter的fireConnectionMgtChange
     */
    public void handlePingReport(PingReport report) {
        if (isPinging()) {
            String ip = report.getIp();
            boolean connected = report.isConnected();

            Boolean lastConn = (Boolean)ipAddresses.get(ip);//前一状态
            // The ip is no longer configured. Its pinger is unregistered and removed from the
            // pingers map.
            if(lastConn == null) {//每次通报中的ip如果不在创建时的ip中，删除
                NEPinger pinger = (NEPinger)pingers.remove(ip);
                if(pinger != null) {
                    pingHandler.removeDevice(pinger);
                }
                return;
            }

            if(lastConn.booleanValue() != connected) {//变化时
                ipAddresses.put(ip, connected);//更新为最新的状态
            }

            if (connected) {
                // existRoute reads the updated map, so the NE counts as connected while any ip is
                // reachable. An event fires only when that overall state flips.
                reportConnectivity(report.getIp(), existRoute());
                // Must run before lastSysTime and lastInternalTime are overwritten below, because
                // the check compares against the previous values.
                reportReboot(report);        
                lastSysTime = report.getSysUpTime();//更新系统时间now
                lastInternalTime = report.getInternalTime();//更新内部时间now
            } else {
                reportConnectivity(report.getIp(), existRoute());
            }
        }
    }

    protected void setCommunity(String ip, String community){
        NEPinger p = (NEPinger) pingers.get(ip);
        if (null != p){
            // Pending requests are discarded before the community changes. Retries and timeout are
            // kept.
            p.clearOutstanding();
            p.setConfig(ip, community, p.getRetries(), p.getTimeout());           
        }
    }

    /**
     * Calls the properly object to report a reboot on the NE.
     */
    private boolean reportReboot(PingReport report) {
        if (isRebooted(report)) {
            // The constructor marks this event as reboot related.
            ConnectionMgtEvent event = new ConnectionMgtEvent(report.getIp(), ConnectionMgtEvent.DEVICE_REBOOTED);
            adapter.fireConnectionMgtChange(event);
            return true;
        }
        return false;
    }

    /**
     * Tests whether the NE has rebooted or computes if the sysUpTime
     * has approximately progressed as expected.
     * 
     * By comparing the sysUpTime-TimeTicks to the internal time,
     * where the start time and sysUpTime is recieved from the first ping
     * we are able to calculate the system uptine as:
     * ((interalTime - lastInternalTime) / 10) + lastSysTime
     * This can be compared to the current system uptime to see of the unit
     * has rebooted. We need to allow an deviation since time in agents with 
     * low priority can run slower.
     */
    private boolean isRebooted(PingReport report) {
        boolean reboot = false;
        
        if (report.isConnected()) {
            long sysUpTime = report.getSysUpTime();//本次SNMP接受时间
            long lastInternal = lastInternalTime;
            long lastSys = lastSysTime;
            long internal = report.getInternalTime();
            long sys = sysUpTime;
    
            // Internal time advances in ms and sysUpTime in hundredths of a second, hence the
            // division by 10. Example: lastSys=100000, and 60000 ms pass, so expSys=106000. A
            // reported sys of 500 gives diff=105500.
            long expSys = ((internal - lastInternal) / 10) + lastSys;
            long diff = Math.abs(expSys - sys);//本系统时间与接受时间的差
    
            // 1600 ticks is 16 s, so a device clock that drifts within 16 s is tolerated. Because
            // the difference is absolute, an uptime far ahead of the expected value also counts as
            // a reboot.
            reboot = ((lastInternal != UNKNOWN) && (diff > 1600L));
        }
        
        return reboot;
    }

    /**
     * Attempts to report the connectivity to the observers.
     * 
     * @return true if the event was sent
     */
    private boolean reportConnectivity(String ip, boolean connected) {
        // lastConnStatus follows every report. The event fires only when the state differs from
        // the last announced one.
        lastConnStatus = connected;
        if(connected != isConnected) { //connected变化时触发ConnectionMgtEvent
            isConnected = connected;
            int type = (connected) ? ConnectionMgtEvent.CONNECTION_OK : ConnectionMgtEvent.CONNECTION_LOST;
            ConnectionMgtEvent event = new ConnectionMgtEvent(ip, type);
            adapter.fireConnectionMgtChange(event);
            return true;
        }
        return false;
    }
    
    /**
     * Returns the first reachable address, or null if there is none.
     */
    public String availableIp() {
        // HashMap order, so "first" does not mean first added.
        Iterator iter = ipAddresses.keySet().iterator();
        while (iter.hasNext()) {
            String ip = (String) iter.next();
            if ((Boolean)ipAddresses.get(ip)) {//值为true的ip地址
                return ip;
            }
        }
        return null;
    }

    /**
     * Checks whether at least one route exists.
     */
    private boolean existRoute() {
        Iterator iter = ipAddresses.keySet().iterator();
        while (iter.hasNext()) {
            String ip = (String) iter.next();
            if ((Boolean)ipAddresses.get(ip)) {
                return true;
            }
        }
        return false;
    }   

    /**
     * Set the whole ip address set for pinging operation.
     */
    public void setIp(Collection c) {
        // Dropped ips keep any pinger they already have; only removeIp unregisters one. Ips added
        // here get a pinger only when pinging is next switched on.
        Iterator iter = ipAddresses.keySet().iterator();
        while (iter.hasNext()) {
            String ip = (String) iter.next();
            if (!c.contains(ip)) {
                iter.remove();
            }
        }

        iter = c.iterator();
        while (iter.hasNext()) {
            String ip = (String) iter.next();
            if (!ipAddresses.containsKey(ip)) {
                ipAddresses.put(ip, Boolean.TRUE);
            }
        }
    }

    /**
     * Adds a primary/backup ip address for pinging on NE.
     */
    public void addIp(String ip) {
        // A known ip keeps its current status.
        if (!ipAddresses.containsKey(ip)) {
            ipAddresses.put(ip, Boolean.TRUE);
        }
        if(isPinging) {
            NEPinger pinger = (NEPinger) pingers.get(ip);
            if (pinger == null) {
                pinger = adapter.createNEPinger(ip);
                pinger.setInterval(PING_INTERVAL);
                //注册到PingHandler  轮询时间默认1min
                pingHandler.addDevice(pinger);
                pingers.put(ip, pinger);
            }
        }
    }

    /**
     * Attempts to remove a ip from the pingers.
     */
    public void removeIp(String ip) {
        ipAddresses.remove(ip);
        // Removing an unknown ip has no effect.
        NEPinger pinger = (NEPinger) pingers.remove(ip);
        if(pinger != null) {
            pingHandler.removeDevice(pinger);
        }
    }

    public static void dispose() {
    }
}
