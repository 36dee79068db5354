package no.dravivio.il.snmp;

/**
 * This event class is used to represent connection manegement events and some
 * additional data.
 */
public class ConnectionMgtEvent {
    /**
     * Holds one of the three event constants below; toString prints "Unknown event!" for any other
     * value.
     */
    private String ip;
    private int type;
    /**
     * A sysUpTime of -1 and an internalTime of 0 both mean unknown. toString leaves each out
     * unless it is positive.
     */
    private long sysUpTime = -1;
    private long internalTime = 0;
    private boolean relatedToReboot = false;
    
    /** Event type indicating that the connection is ok. */
    public static final int CONNECTION_OK = 2;
    /** Event type indicating that the connection has been lost. */
    public static final int CONNECTION_LOST = 1;
    /** Event type indicating that the device has rebooted. */
    public static final int DEVICE_REBOOTED = 3;
    
    /**
     * Default constructor. Creates an event object with the passed parameters.
     * 
     * @param ip    the ip of the device
     * @param type  the type of the event
     */
    public ConnectionMgtEvent(String ip, int type) {
        // Only DEVICE_REBOOTED marks the event as reboot related. setType does not update the flag
        // later, so the flag and the type can disagree after a type change.
        if (type == DEVICE_REBOOTED) {
            setRebootRelated(true);
        }
        
        setIp(ip);
        setType(type);
    }
    
    /**
     * Gets the ip for the device that this ConnectionMgtEvent relates to.
     * 
     * @return the ip for the device
     */
    public String getIp() { return ip; }
    /**
     * Sets the ip for the device that this ConnectionMgtEvent relates to.
     * 
     * @param ip the ip for the device
     */
    public void setIp(String ip) { this.ip = ip; }
    
    /**
     * Gets this ConnectionMgtEvent sysUptime.
     * 
     * @return the SNMPv2-MIB:sysUpTime for the device
     */
    public long getSysUpTime() { return sysUpTime; }
    /** Sets the SNMPv2-MIB::sysUpTime value. */
    public void setSysUpTime(long sysUpTime) { this.sysUpTime = sysUpTime; }
    
    /** Gets the type of this ConnectionMgtEvent. */
    public int getType() { return type; }
    /** Sets the type of this ConnectionMgtEvent. */
    public void setType(int type) { this.type = type; }
    
    /** Returns the internal time (as long) for this object. */
    public long getInternalTime() { return internalTime; }
    /** Sets the internal time (as long) for this object. */
    public void setInternalTime(long internalTime) { this.internalTime = internalTime; }

    /**
     * Tells if this ConntectionMgtEvent is due to a device reboot.
     * 
     * @return true if the this ConntectionMgtEvent is due to a device reboot
     */
    public boolean isRebootRelated() {
        return relatedToReboot;
    }

    /**
     * Sets if this event is related to a device reboot.
     * 
     * @param isRelated specifies if this event is related to a device reboot
     */
    public void setRebootRelated(boolean isRelated) {
        relatedToReboot = isRelated;
    }
    
    /**
     * {@inheritDoc}
     */
    public String toString() {
        // Gives, for example, "<ip> - Device rebooted sysUpTime=500 internalTime=1200". The time
        // parts appear only when they are known.
        StringBuffer sb = new StringBuffer();
        sb.append(getIp());
        sb.append(" - ");
        
        switch (getType()) {
            case ConnectionMgtEvent.CONNECTION_LOST:
                sb.append("Connection Lost");
                break;
            case ConnectionMgtEvent.CONNECTION_OK:
                sb.append("Connection OK");
                break;
            case ConnectionMgtEvent.DEVICE_REBOOTED:
                sb.append("Device rebooted");
                break;
            default:
                sb.append("Unknown event!");
        }
        
        // Add the sysUpTime and the internal time when they are known.
        long sysUp = this.getSysUpTime();
        long intTime = this.getInternalTime();
        // A sysUpTime of exactly 0 is left out as well, because the test is strictly greater than
        // zero.
        if(sysUp > 0)
            sb.append(" sysUpTime=" + getSysUpTime());
        if(intTime > 0)
            sb.append(" internalTime=" + getInternalTime());
        return sb.toString();
    }
}
